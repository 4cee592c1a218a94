/*
 * Holds one feedback submission (email, text, star rating, epoch-millisecond submission time) and
 * orders submissions by that time.
 */
package com.cydalin.wutsapper.android.activity.fb.entity;

public class FeedbackEntity implements Comparable<FeedbackEntity>{

    public int id;
    public String email;
    public String content;
    public int stars;
    public long subTime;


    public FeedbackEntity(int id,String email, String content, int stars, long subTime) {
        this.id = id;
        this.email = email;
        this.content = content;
        this.stars = stars;
        this.subTime = subTime;
    }

    public FeedbackEntity(String email, String content, int stars) {
        // The id defaults to 0 and subTime is taken from the current clock.
        this(0, email, content, stars, System.currentTimeMillis());
    }

    // Newest submissions first
    @Override
    public int compareTo(FeedbackEntity feedbackEntity) {
        // The operands are swapped, so with subTimes 200 and 100 the call is Long.compare(100,
        // 200), which returns -1 and puts the later one first; Long.compare also avoids overflow
        // from subtraction.
        return Long.compare(feedbackEntity.subTime, subTime);
    }
}
