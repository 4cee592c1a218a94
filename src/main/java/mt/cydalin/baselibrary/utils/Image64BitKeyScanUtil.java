/*
 * Pulls a 64-character key out of a picture with the ML Kit Latin text recognizer. detectImageSync
 * and detectImage both decode an image file into a bitmap and run recognition. The asynchronous
 * path first tries decodeTextByPoint, which arranges recognized blocks into four rows by their
 * bounding boxes; both paths can end in analystext, which works line by line on the plain text and
 * then falls back to decodeImageCodeType2, a scan for a run of 64 accepted characters. Separators
 * are stripped and letters are mapped to digits through replaceScanText and correctstring. When
 * the language is "ar", the sixteen 4-character groups are reversed within each set of four.
 */
package mt.cydalin.baselibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mt.cydalin.baselibrary.network_report.ImageScanKeyCallback;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * @Description 64位钥匙 图片文字识别帮助类 谷歌文字识别工具
 */
public final class Image64BitKeyScanUtil {

    /**
     * Set by refreshIsUsefulPic to the latest detectBackPic outcome; because it is public and
     * static, one value is shared by every caller.
     */
    public static boolean isUsefulPic;

    /**
     * Single-character strings accepted as key characters, in both cases; stringinlist tests
     * membership one character at a time.
     */
    private static final List<String> usestr = Arrays.asList("0", "1", "2", "3",
            "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "A", "B",
            "C", "D", "E", "F");

    /**
     * Extra letters accepted alongside usestr; correctstring later turns o/O, l, z/Z, q and g into
     * digits.
     */
    private static final List<String> neechangestr = Arrays.asList("o", "O", "l", "z", "Z", "q", "g");

    /**
     * 检测当前图片有没可用钥匙图片
     * @param result 图片文字识别结果
     * @return 是否为可用钥匙图片 true 表示是钥匙图片 否则不是钥匙图片 OR 图片内文字无法识别是钥匙
     */
    public static boolean detectBackPic(Text result) {
        // Accepted set is usestr plus neechangestr, so a token such as "0o1f" counts toward the
        // key.
        List<String> mBase = new ArrayList<>(usestr);
        mBase.addAll(neechangestr);
        String resultText = result.getText();
        if (TextUtils.isEmpty(resultText)) {
            return false;
        }
        String[] mTextList = resultText.split("\n");
        int length = mTextList.length;
        // Fewer than four recognized lines is treated as no key before any token is examined.
        if (length < 4) {
            return false;
        }
        String mKey = "";
        for (int i = 0; i < length; i++) {
            // Tokens are split on single spaces, and a token is kept only if every one of its
            // characters is accepted: "12g4" is kept whole, while "12x4" is dropped whole.
            String[] split = mTextList[i].split(" ");
            for (int i1 = 0; i1 < split.length; i1++) {
                String s = split[i1];
                if (stringinlist(s, mBase)) {
                    mKey = mKey + s;
                }
            }
        }
        // This is only a lower bound, so 70 accepted characters also count as a key.
        return mKey.length() >= 64;
    }

    /**
     * Runs recognition asynchronously and reports through the callback: success passes
     * decodeTextByPoint's result with true when it is non-empty and false when it is empty, and a
     * recognition failure passes ("", false). The recognizer is closed in the completion listener.
     */
    public static void detectImageSync(String imageUrl, ImageScanKeyCallback callback) {
        //加载待转换图1
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        File file = new File(imageUrl);
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        int h = bm.getHeight();
        // Tall images lose their top sixth, with the crop starting at h/6 and spanning h/6*5 rows.
        // For h=1200 this keeps rows 200–1199. Integer division can leave the bottom rows out: for
        // h=1001 it keeps 166+830=996 rows.
        if (h > 1000) {
            bm = Bitmap.createBitmap(bm, 0, h / 6, bm.getWidth(), h / 6 * 5);
        }
        InputImage image = InputImage.fromBitmap(bm, 0);
        recognizer.process(image).addOnSuccessListener(text -> {

            // codes is either empty or exactly 64 characters, because every return path of
            // decodeTextByPoint ends in a length-64 check or in an empty string.
            String codes = decodeTextByPoint(text);
            if (!TextUtils.isEmpty(codes)) {
                if (null != callback) {
                    callback.callback(codes, true);
                }
            } else {
                if (null != callback) {
                    callback.callback(codes, false);
                }
            }
            // Analytics choice: HasTxt when text was recognized but no key was found, sent with
            // the raw text length; Fail when nothing was recognized; Success with the key length
            // otherwise.
            String codesFail = text.getText();
            if (!TextUtils.isEmpty(codesFail) && TextUtils.isEmpty(codes)) {
                DataAnalyticsUtil.INSTANCE.sendEvent("Image_Key_Scan", "HasTxt", String.valueOf(codesFail.length()));
            } else if (TextUtils.isEmpty(codesFail) && TextUtils.isEmpty(codes)) {
                DataAnalyticsUtil.INSTANCE.sendEvent("Image_Key_Scan", "Fail", "");
            } else {
                DataAnalyticsUtil.INSTANCE.sendEvent("Image_Key_Scan", "Success", String.valueOf(codes.length()));
            }
        }).addOnFailureListener(e -> {
            if (null != callback) {
                callback.callback("", false);
            }
            e.printStackTrace();
        }).addOnCompleteListener(task -> recognizer.close());
    }

    /**
     * Rebuilds the key from text blocks by position. Each block, or each of its space-separated
     * pieces, that cleans to a multiple of four accepted characters becomes a TextResBean carrying
     * the block's box. The beans are then placed into rows and the rows are joined. A result other
     * than 64 characters, an empty row set or any exception falls back to analystext.
     */
    private static String decodeTextByPoint(Text res) {
        try {
            List<TextResBean> allTextResList = new ArrayList<>();
            List<String> mBase = new ArrayList<>(usestr);
            mBase.addAll(neechangestr);
            List<String> mBase2 = new ArrayList<>(mBase);
            //这个是特殊中间带有空格的情况
            mBase2.add(" ");
            List<Text.TextBlock> allTextBlock = res.getTextBlocks();
            for (Text.TextBlock block : allTextBlock) {
                String onceScanTxt = block.getText();
                String newTxtRes = replaceScanText(onceScanTxt);
                Rect box = block.getBoundingBox();
                if (newTxtRes.isEmpty()) {
                    continue;
                }
                // Blocks whose cleaned length is not a multiple of four are dropped without being
                // split; a block of 15 characters is an example.
                if (newTxtRes.length() % 4 != 0) {
                    continue;
                }
                // A 4-character block, or a longer block of only accepted characters, is kept
                // whole with one box, so a single bean may hold several 4-character groups.
                if (newTxtRes.length() == 4 && stringinlist(newTxtRes, mBase)) {
                    allTextResList.add(new TextResBean(newTxtRes, box));
                } else if (stringinlist(newTxtRes, mBase2)) {
                    allTextResList.add(new TextResBean(newTxtRes, box));
                }else {
                    //这个应该是复合串 需要分割
                    String[] txtSplit = onceScanTxt.split(" ");
                    for (int i1 = 0; i1 < txtSplit.length; i1++) {
                        String s = txtSplit[i1];
                        s = replaceScanText(s);
                        if (s.length() % 4 == 0) {
                            if (stringinlist(s, mBase)) {
                                allTextResList.add(new TextResBean(s, box));
                            }
                        }
                    }
                }
            }

            List<List<TextResBean>> allTxt = new ArrayList<>();
            // With at least four beans, the four leftmost by left edge seed the four rows, and
            // those rows are ordered top to bottom by bottom edge.
            if (allTextResList.size() >= 4) {
                //先找4行数据
                // 正常情况下，前4个肯定就是每行一个的数据
                allTextResList.sort((o1, o2) -> {
                    if (o1.dataRect.left > o2.dataRect.left) {
                        return 1;
                    } else if (o1.dataRect.left < o2.dataRect.left) {
                        return -1;
                    }
                    return 0;
                });

                // Sorting this subList view reorders the first four entries of allTextResList
                // itself; entries from index 4 onward keep their left-edge order.
                List<TextResBean> top4List = allTextResList.subList(0, 4);
                top4List.sort((o1, o2) -> {
                    if (o1.dataRect.bottom > o2.dataRect.bottom) {
                        return 1;
                    } else if (o1.dataRect.bottom < o2.dataRect.bottom) {
                        return -1;
                    }
                    return 0;
                });
                List<TextResBean> first_Line = new ArrayList<>();
                TextResBean lineOne = top4List.get(0);
                first_Line.add(lineOne);
                allTxt.add(first_Line);
                List<TextResBean> second_Line = new ArrayList<>();
                second_Line.add(top4List.get(1));
                allTxt.add(second_Line);
                List<TextResBean> three_Line = new ArrayList<>();
                three_Line.add(top4List.get(2));
                allTxt.add(three_Line);
                List<TextResBean> four_Line = new ArrayList<>();
                four_Line.add(top4List.get(3));
                allTxt.add(four_Line);

                //再来找剩余的数据
                List<TextResBean> rightDataList = new ArrayList<>(allTextResList.subList(4, allTextResList.size()));
                // Rounds i = 2, 3 and 4 fill column i. A row is skipped if findIsHaveColumnLine
                // already counts it full. The next needFindCount leftovers, in left-edge order,
                // are sorted by bottom edge and handed to the missing rows in row order. For
                // example, four one-bean rows plus 12 leftovers take 4 leftovers per round and end
                // as four rows of four. Beans still left after round 4 are not joined.
                for (int i = 2; i <= 4; i++) {
                    List<Integer> needFindLineNumList = new ArrayList<>();
                    int needFindCount = 0;
                    for (int index = 0; index < allTxt.size(); index++) {
                        List<TextResBean> textResBeans = allTxt.get(index);
                        if (!findIsHaveColumnLine(textResBeans, i)) {
                            needFindCount++;
                            needFindLineNumList.add(index);
                        }
                    }
                    // When fewer leftovers remain than rows needing one, this round adds nothing
                    // and the leftovers stay for the next round.
                    if (needFindCount <= rightDataList.size()) {
                        List<TextResBean> oncStepDataList;
                        if (needFindCount == rightDataList.size()) {
                            oncStepDataList = rightDataList;
                        } else {
                            oncStepDataList = rightDataList.subList(0, needFindCount);
                        }
                        // When needFindCount is smaller than the list, this sorts a view of
                        // rightDataList, so the reorder lands in that list before the remainder is
                        // copied off below.
                        oncStepDataList.sort((o1, o2) -> {
                            if (o1.dataRect.bottom > o2.dataRect.bottom) {
                                return 1;
                            } else if (o1.dataRect.bottom < o2.dataRect.bottom) {
                                return -1;
                            }
                            return 0;
                        });
                        //这个执行完把数据移除，先把这个数据保存下来。
                        if (needFindCount == rightDataList.size()) {
                            rightDataList = new ArrayList<>();
                        } else {
                            rightDataList = new ArrayList<>(rightDataList.subList(needFindCount, rightDataList.size()));
                        }
                        for (int haveIndex = 0; haveIndex < needFindLineNumList.size(); haveIndex++) {
                            allTxt.get(needFindLineNumList.get(haveIndex)).add(oncStepDataList.get(haveIndex));
                        }
                    }
                }
            } else {
                // With fewer than four beans, each bean whose left edge gives left/100 <= 1 starts
                // its own row: left 199 does, left 200 does not. The other beans are gathered in
                // listNoLeft.
                allTextResList.sort((o1, o2) -> {
                    if (o1.dataRect.left > o2.dataRect.left) {
                        return 1;
                    } else if (o1.dataRect.left < o2.dataRect.left) {
                        return -1;
                    }
                    return 0;
                });

                List<TextResBean> listNoLeft = new ArrayList<>();
                for (TextResBean allTextRe : allTextResList) {
                    if (allTextRe.dataRect.left / 100 <= 1) {
                        List<TextResBean> itemLine = new ArrayList<>();
                        itemLine.add(allTextRe);
                        allTxt.add(itemLine);
                    } else {
                        listNoLeft.add(allTextRe);
                    }
                }
                // With one row, all other beans join it; with no rows, all beans form one row in
                // left-edge order. Otherwise the others go to the first row that is not yet full
                // for 4 (four beans or 16 characters), or to the last row.
                if (allTxt.size() == 1) {
                    allTxt.get(0).addAll(listNoLeft);
                } else if (allTxt.isEmpty()) {
                    allTxt.add(allTextResList);
                } else {
                    boolean isAddSuccess = false;
                    for (List<TextResBean> textResBeans : allTxt) {
                        if (!findIsHaveColumnLine(textResBeans, 4)) {
                            textResBeans.addAll(listNoLeft);
                            isAddSuccess = true;
                            break;
                        }
                    }
                    if (!isAddSuccess) {
                        allTxt.get(allTxt.size() - 1).addAll(listNoLeft);
                    }
                }
            }
            // Rows are joined in order and cleaned again, and only exactly 64 characters is
            // accepted, such as four rows of four 4-character groups.
            if (!allTxt.isEmpty()) {
                StringBuilder allCode = new StringBuilder();
                for (List<TextResBean> textResBeans : allTxt) {
                    for (TextResBean textResBean : textResBeans) {
                        allCode.append(textResBean.dataTxt);
                    }
                }
                String newCodeRes = allCode.toString();
                newCodeRes = replaceScanText(newCodeRes);
                KLog.d("new code length=" + newCodeRes.length());
                if (newCodeRes.length() == 64) {
                    return dealArCode(newCodeRes);
                } else {
                    return analystext(res);
                }
            } else {
                KLog.d("allCode = empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an empty row set or an exception.
        return analystext(res);
    }

    /**
     * Line-based fallback over the whole recognized text; it returns a 64-character key or an
     * empty string.
     */
    private static String analystext(Text newtext) {
        List<String> mBase = new ArrayList<>(usestr);
        mBase.addAll(neechangestr);
        List<String>mBase2 = new ArrayList<>(mBase);
        mBase2.add(" ");
        String resultText = newtext.getText();
        if (TextUtils.isEmpty(resultText)) {
            return "";
        }
        // 全转化成小写字母
        resultText = resultText.toLowerCase(Locale.US);
        String[] dataArrays = resultText.split("\n");
        int dataArraysSize = dataArrays.length;
        // Fewer than four lines returns empty at once, without trying decodeImageCodeType2.
        if (dataArraysSize < 4) {
            return "";
        }
        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < dataArraysSize; i++) {
            String defTxt = dataArrays[i];
            String defSpaceTxt = defTxt.replace(" ", "");
            // A line is considered only when its length without spaces is a multiple of four. Then
            // a 4-character accepted line is kept as is; a line of accepted characters and spaces
            // is kept with the spaces removed; anything else is split on spaces and only accepted
            // 4-character pieces are kept. For example, "idxy 1a2b" keeps only "1a2b".
            if (defTxt.length() > 0 && defSpaceTxt.length() % 4 == 0) {
                if (defTxt.length() == 4 && stringinlist(defTxt, mBase)) {
                    dataList.add(defTxt);
                } else if (stringinlist(defTxt,mBase2)){
                    dataList.add(defSpaceTxt);
                }else{
                    //这个应该是复合串 需要分割
                    String[] txtSplit = defTxt.split(" ");
                    for (int i1 = 0; i1 < txtSplit.length; i1++) {
                        String s = txtSplit[i1];
                        if (s.length() == 4 && stringinlist(s, mBase)) {
                            dataList.add(s);
                        }
                    }
                }
            }
        }
        // When the default locale language is "ar", exactly 16 entries are reordered directly.
        // Other counts are first joined, and if that gives 64 characters they are re-cut into 16
        // groups of four; any other total is left unchanged.
        if (Locale.getDefault().getLanguage().toLowerCase().equals("ar")) {
            if (dataList.size() != 16) {
                String arCodes = TextUtils.join("", dataList).replace(" ", "");
                if (arCodes.length() == 64) {
                    dataList = arlangueprocess(splitEqually(arCodes, 4));
                }
            }else{
                dataList = arlangueprocess(dataList);
            }
        }

        String codes = TextUtils.join("", dataList);
        String noSpaceTxt = codes.replace(" ", "");
        // A 64-character join is returned after correctstring maps the remaining letters to
        // digits.
        if (noSpaceTxt.length() == 64) {
            noSpaceTxt = correctstring(noSpaceTxt);
            return noSpaceTxt;
        }
        // Otherwise the raw text is scanned for a 64-character run, and that run is reordered the
        // same way when ToolUtil.getLanguage() contains "ar".
        String newCode = decodeImageCodeType2(newtext);
        if (newCode.length() == 64) {
            if (ToolUtil.getLanguage().contains("ar")) {
                List<String> dataStep = splitEqually(newCode, 4);
                dataStep = arlangueprocess(dataStep);
                newCode = TextUtils.join("", dataStep);
                newCode = newCode.replace(" ", "");
            }
            return newCode;
        }
        return "";
    }

    /**
     * Reverses the order of entries within each set of four (3,2,1,0, then 7,6,5,4, and so on)
     * when the default locale language is "ar". It needs at least 16 entries and ignores any
     * beyond the 16th. Other languages get the list back unchanged.
     */
    private static List<String> arlangueprocess(List<String> dataList) {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().toLowerCase(locale).equals("ar")) {
            List<String> arReverseList = new ArrayList<>();
            arReverseList.add(dataList.get(3));
            arReverseList.add(dataList.get(2));
            arReverseList.add(dataList.get(1));
            arReverseList.add(dataList.get(0));
            arReverseList.add(dataList.get(7));
            arReverseList.add(dataList.get(6));
            arReverseList.add(dataList.get(5));
            arReverseList.add(dataList.get(4));
            arReverseList.add(dataList.get(11));
            arReverseList.add(dataList.get(10));
            arReverseList.add(dataList.get(9));
            arReverseList.add(dataList.get(8));
            arReverseList.add(dataList.get(15));
            arReverseList.add(dataList.get(14));
            arReverseList.add(dataList.get(13));
            arReverseList.add(dataList.get(12));
            return arReverseList;
        }
        return dataList;
    }

    /**
     * Works one character at a time and keeps the length unchanged. o/O become 0, z/Z become 2, q
     * and g become 9, l becomes 1 and B becomes 8.
     */
    private static String correctstring(String nccstring) {
        // Each input character yields exactly one output character, so a length checked before
        // this call still holds after it.
        String mRes = "";
        for (int i = 0; i < nccstring.length(); i++) {
            String obj = String.valueOf(nccstring.charAt(i));
            if (obj.equals("o") || obj.equals("O")) {
                mRes = mRes + "0";
            } else if (obj.equals("z") || obj.equals("Z")) {
                mRes = mRes + "2";
            } else if (obj.equals("q") || obj.equals("g")) {
                mRes = mRes + "9";
            } else if (obj.equals("l")) {
                mRes = mRes + "1";
            } else if (obj.equals("B")) {
                mRes = mRes + "8";
            } else {
                mRes = mRes + obj;
            }
        }
        return mRes;
    }

    /**
     * Lower-cases the text and strips spaces, newlines and * # @ & $ -, then counts consecutive
     * characters whose codes appear in the condition below; any other character clears the run.
     * The first run to reach 64 is returned at once. Otherwise the final run is returned, which
     * may be shorter: text ending in 10 accepted characters returns those 10.
     */
    private static String decodeImageCodeType2(Text result) {
        int keyCount = 0;
        String resultText = result.getText();
        if (!TextUtils.isEmpty(resultText)) {
            resultText = resultText.toLowerCase(Locale.US);
            KLog.d("Text length=" + resultText.length());
            StringBuilder decodeKey = new StringBuilder();
            char[] textArr = resultText.replace(" ", "")
                    .replace("\n", "").replace("*", "").replace("#", "").replace("@", "").replace("&", "").replace("$", "")
                    .replace("-", "").toCharArray();
            for (char s : textArr) {
                if (s == 97 || s == 98 || s == 99 || s == 100 || s == 101 || s == 102 ||
                        s == 48 || s == 49 || s == 50 || s == 51 || s == 52 || s == 53 || s == 54 || s == 55 || s == 56 || s == 57) {
                    keyCount++;
                    decodeKey.append(s);
                    if (keyCount == 64) {
                        return decodeKey.toString();
                    }
                } else {
                    decodeKey = new StringBuilder();
                    keyCount = 0;
                }
            }
            KLog.v("decodeImageCodeType2", "decode res length=" + decodeKey.length());
            return decodeKey.toString();
        }
        return "";
    }

    /**
     * True when every character of dst, taken singly, is in base; an empty dst also gives true
     * because the loop never runs.
     */
    private static boolean stringinlist(String dst, List<String> base) {
        boolean mResult = true;
        for (int i = 0; i < dst.length(); i++) {
            String obj = String.valueOf(dst.charAt(i));
            if (!base.contains(obj)) {
                mResult = false;
                break;
            }
        }
        return mResult;
    }

    /**
     * Applies dealArCodeStr only when ToolUtil.getLanguage() contains "ar"; otherwise the input is
     * returned unchanged.
     */
    public static String dealArCode(String result) {
        if (ToolUtil.getLanguage().contains("ar")) {
            result = dealArCodeStr(result);
        }
        return result;
    }

    /**
     * Cuts the string into 4-character groups and reverses the groups within each set of four, so
     * g0..g15 become g3 g2 g1 g0 g7 g6 and so on. It needs at least 16 groups, drops groups after
     * the 16th and removes spaces from the joined result.
     */
    public static String dealArCodeStr(String codeStr) {
        List<String> codeList = splitEqually(codeStr, 4);
        List<String> arrStr = new ArrayList<>();
        arrStr.add(codeList.get(3));
        arrStr.add(codeList.get(2));
        arrStr.add(codeList.get(1));
        arrStr.add(codeList.get(0));

        arrStr.add(codeList.get(7));
        arrStr.add(codeList.get(6));
        arrStr.add(codeList.get(5));
        arrStr.add(codeList.get(4));

        arrStr.add(codeList.get(11));
        arrStr.add(codeList.get(10));
        arrStr.add(codeList.get(9));
        arrStr.add(codeList.get(8));

        arrStr.add(codeList.get(15));
        arrStr.add(codeList.get(14));
        arrStr.add(codeList.get(13));
        arrStr.add(codeList.get(12));
        codeStr = TextUtils.join("", arrStr);
        codeStr = codeStr.replace(" ", "");
        return codeStr;
    }

    /**
     * Cuts text into consecutive pieces of size characters, the last possibly shorter:
     * "abcdefghij" with size 4 gives "abcd", "efgh", "ij". Capacity is the rounded-up piece count,
     * and empty text gives an empty list.
     */
    public static List<String> splitEqually(String text, int size) {
        List<String> ret = new ArrayList<>((text.length() + size - 1) / size);
        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    /**
     * 识别图片文件中的钥匙
     *
     * @param onceFrameTxt 图片文件路径
     * @return 识别到的钥匙字符串
     */
    public static String detectImage(String onceFrameTxt) {
        // Blocks on Tasks.await, which throws if called on the main thread. It goes straight to
        // analystext, skipping both the crop and the position-based decoding.
        File mImageFile = new File(onceFrameTxt);
        Bitmap takenImage = BitmapFactory.decodeFile(mImageFile.getAbsolutePath());
        //加载待转换图
        InputImage image = InputImage.fromBitmap(takenImage, 0);
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Task<Text> result = recognizer.process(image);
        Text newtext;
        try {
            newtext = Tasks.await(result);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The recognizer is closed in finally, whether await returns or throws.
            recognizer.close();
        }
        String plainResultText = newtext.getText();
        if (!TextUtils.isEmpty(plainResultText)) {
            return analystext(newtext);
        }
        return "";
    }

    /**
     * A row counts as full for limitSize when it holds exactly limitSize beans or its joined text
     * has at least 4*limitSize characters; for example, one 16-character bean satisfies limitSize
     * 4.
     */
    private static boolean findIsHaveColumnLine(List<TextResBean> lineResList, int limitSize) {
        if (lineResList.size() == limitSize) {
            return true;
        }
        StringBuilder onceLineData = new StringBuilder();
        for (TextResBean textResBean : lineResList) {
            onceLineData.append(textResBean.dataTxt);
        }
        return onceLineData.length() / 4 >= limitSize;
    }

    /**
     * Stores detectBackPic's result in the shared static field and returns it.
     */
    private static boolean refreshIsUsefulPic(Text result) {
        isUsefulPic = detectBackPic(result);
        return isUsefulPic;
    }

    /**
     * Removes spaces, newlines, tabs and * # @ & $ - ., lower-cases with Locale.US, then maps
     * letters through correctstring. For example, "O1-Ab" becomes "01ab".
     */
    private static String replaceScanText(String onceScanTxt) {
        onceScanTxt = onceScanTxt.replace(" ", "");
        onceScanTxt = onceScanTxt.replace("\n", "");
        onceScanTxt = onceScanTxt.replace("*", "");
        onceScanTxt = onceScanTxt.replace("#", "");
        onceScanTxt = onceScanTxt.replace("@", "");
        onceScanTxt = onceScanTxt.replace("&", "");
        onceScanTxt = onceScanTxt.replace("$", "");
        onceScanTxt = onceScanTxt.replace("-", "");
        onceScanTxt = onceScanTxt.replace("\t", "");
        onceScanTxt = onceScanTxt.replace(".", "");
        onceScanTxt = onceScanTxt.toLowerCase(Locale.US);
        onceScanTxt = correctstring(onceScanTxt);
        return onceScanTxt;
    }

    /**
     * Pairs cleaned text with the bounding box of its source block. Row building sorts these beans
     * by the box's left and bottom edges.
     */
    private static class TextResBean {

        public Rect dataRect;
        public String dataTxt;

        public TextResBean(String txt, Rect rect) {
            this.dataRect = rect;
            this.dataTxt = txt;
        }

        @Override
        public String toString() {
            return "TextResBean{" +
                    "dataTxt='" + dataTxt + '\'' +
                    ", dataRect=" + dataRect +
                    '}';
        }
    }
}
