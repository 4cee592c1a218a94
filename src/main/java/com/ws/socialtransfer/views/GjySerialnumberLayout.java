/*
 * Builds a set of single-character input cells, their count taken from the code_number attribute,
 * and makes them act as one code field. Typing into a cell keeps only the new character and moves
 * focus onward; delete clears the current cell or steps back to the previous one; pasting a
 * 64-character string fills every cell through setText. The per-cell listeners share the editTexts
 * list and the suppressCallbacks flag, which is raised around programmatic text changes so the
 * TextWatcher ignores them. getText joins the cells with a space for each empty one, setText reads
 * that same form back, and OnInputListener receives the joined string after edits.
 */
package com.ws.socialtransfer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ws.socialtransfer.R;

import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.utils.ByteAndStringUtils;
import mt.cydalin.baselibrary.utils.LanguageUtil;
import mt.cydalin.baselibrary.utils.ToolUtil;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class GjySerialnumberLayout extends RelativeLayout {
    private int textColor;  //序列号文字颜色
    private LinearLayout contentLayout;  //输入序列号布局
    /**
     * Cells in creation order; each cell's view id equals its index here, which is how every
     * listener finds its position.
     */
    private List<MyEditText> editTexts;
    private OnInputListener inputListener;  //输入监听
    private OnInputFocusListener focusListener = null;
    private OnPasteListener pasteListener = null;
    private int codeLength; // 输入框个数
    /**
     * Raised while code sets cell text so afterTextChanged returns early instead of re-splitting
     * text or moving focus again.
     */
    private boolean suppressCallbacks = false;
    private final MyEditText.OnTextDeleteListener deleteListener = new MyEditText.OnTextDeleteListener() {
        @Override
        public boolean onDelete(int index) {
            // Out-of-range indexes are ignored.
            if (index >= 0 && index < editTexts.size()) {
                //因为触发了删除, 所以将光标移动另一个输入框
                EditText cell = editTexts.get(index);
                // A non-empty cell with the cursor after its start is cleared in place and keeps
                // focus; otherwise the previous cell is cleared and focused, e.g. empty cell 5
                // gives cell 4 emptied and focused.
                if (!cell.getText().toString().equals("") && cell.getSelectionEnd() != 0) {
                    cell.setText("");
                } else {
                    int indexToClear = index - 1;
                    if (indexToClear >= 0 && indexToClear < editTexts.size()) {
                        clearCell(indexToClear);
                    }
                }

            }
            return false;
        }
    };

    public GjySerialnumberLayout(Context context) {
        this(context, null);
    }

    public GjySerialnumberLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GjySerialnumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void createCodeViews() {
        editTexts = new ArrayList<>();
        // Four outer containers receive the groups; linearLayout holds the current group of four
        // cells.
        LinearLayout linearLayout0 = new LinearLayout(getContext());
        LinearLayout linearLayout1 = new LinearLayout(getContext());
        LinearLayout linearLayout2 = new LinearLayout(getContext());
        LinearLayout linearLayout3 = new LinearLayout(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        for (int j = 0; j < codeLength; j++) {
            View renderView = LayoutInflater.from(getContext()).inflate(R.layout.verifation_code_item, null);
            final MyEditText codeView = renderView.findViewById(R.id.tv_code);
            codeView.setTextColor(textColor);
            codeView.setZTListener(new MyEditText.OnTextPasteListener() {
                @Override
                public boolean onPaste(int id, String text) {
                    // The raw clipboard text is forwarded before any check, even when empty.
                    if (pasteListener != null) {
                        pasteListener.onPaste(text);
                    }
                    if (TextUtils.isEmpty(text)) {
                        return false;
                    }
                    KLog.d("parse data:" + text);
                    // Only a 64-character string is applied; any other length returns false and
                    // fills nothing.
                    if (text.length() == 64) {
                        try {
                            // The converted text is written across all cells; on a conversion
                            // exception the raw text is used instead.
                            setText(ByteAndStringUtils.getCodeOnLanguage(text));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setText(text);
                        }
                        if (null != inputListener) {
                            inputListener.onInput(getText());
                        }
                        return true;
                    }
                    return false;
                }
            });
            // The id doubles as the cell index that the watcher, key and delete paths read.
            codeView.setId(j);
            codeView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Focusing any cell while every cell is blank moves focus to cell 0, so
                        // entry starts from the first cell; trim works because blanks are spaces.
                        if (TextUtils.isEmpty(getText().trim())) {
                            setCellText(0, "");
                        }
                    }
                    if (focusListener != null) {
                        focusListener.onFocusChange2(hasFocus);
                    }
                }
            });
            codeView.addTextChangedListener(new TextWatcher() {
                // Captured before each edit so afterTextChanged can tell which character was
                // added.
                String previousText = "";

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skips changes made by setText, clear, setCellText and the splitting below.
                    if (suppressCallbacks) {
                        return;
                    }
                    if (s != null && s.length() > 0) {
                        String charInsertedString = s.toString();
                        int index = codeView.getId(); //获取当前输入框所在位置
                        // The text must fit in the remaining cells: at index 62 of 64, "abc" gives
                        // 65 > 64, so the cell is cleared below.
                        if (charInsertedString.length() + index <= codeLength) {
                            if (charInsertedString.length() > 1 && index < editTexts.size()) {
                                suppressCallbacks = true;
                                // Removing the old text leaves the typed character: old "a", new
                                // "ab" gives "b". When old and new repeat, as "a" then "aa", the
                                // result is empty and the last character is kept.
                                String afterString = charInsertedString.replace(previousText, "");
                                if (TextUtils.isEmpty(afterString)) {
                                    afterString = charInsertedString.substring(charInsertedString.length() - 1);
                                }
                                codeView.setText(afterString);
                                int nextindex = index + 1;
                                if (nextindex < editTexts.size()) {
                                    EditText next = editTexts.get(nextindex);
                                    String itemText = next.getText().toString();
                                    // Focus moves to the next cell keeping its text, and the
                                    // cursor is put at its end.
                                    setCellText(nextindex, itemText);
                                    next.setSelection(itemText.length());
                                }

                                suppressCallbacks = false;
                            } else if (index < codeLength - 1) {
                                //光标向后移动
                                suppressCallbacks = true;
                                // A single character moves focus to the next cell; suppression
                                // stops the next cell's watcher firing and cascading focus through
                                // all filled cells.
                                EditText nextItem = editTexts.get(index + 1);
                                setCellText(index + 1, nextItem.getText().toString());
                                suppressCallbacks = false;
                            }
                        } else {
                            // Text too long for the remaining cells is discarded.
                            codeView.setText("");
                        }

                    }
                    // Runs for every unsuppressed change, including an emptied cell.
                    if (null != inputListener) {
                        inputListener.onInput(getText());
                    }
                }
            });
            codeView.setOnTextDeleteListener(deleteListener);
            codeView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_UP) {
                        if (!v.isFocused()) {
                            // A touch release on an unfocused cell hides its cursor; returning
                            // false keeps normal touch handling.
                            codeView.setCursorVisible(false);
                        }
                    }
                    return false;
                }
            });
            // 按键监听
            codeView.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The delete key press is consumed, so the cell's own deletion never runs and
                    // onDelete alone decides what is cleared.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        deleteListener.onDelete(codeView.getId());
                        return true;
                    }
                    int action = event.getAction();
                    return false;
                }
            });
            // Cells are grouped in fours; the first of each group opens a new group container.
            int mode = j % 4;
            if (mode == 0) {
                linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams linearLayoutParams2 =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Groups start at j = 0, 4, 8, 12 for the first container, 16 to 28 for the
                // second, 32 to 44 and 48 to 60 for the rest, so 64 cells give four groups per
                // container; groups starting at 64 or later are attached to none.
                if (j < 15) {
                    linearLayout0.addView(linearLayout, linearLayoutParams2);
                } else if (j < 31) {
                    linearLayout1.addView(linearLayout, linearLayoutParams2);
                } else if (j < 47) {
                    linearLayout2.addView(linearLayout, linearLayoutParams2);
                } else if (j < 63) {
                    linearLayout3.addView(linearLayout, linearLayoutParams2);
                }
            }
            LinearLayout.LayoutParams params;
            // The first and last cells of a group take the spare width and align toward the
            // middle, mirrored when either language check contains "ar", so the middle cells sit
            // between them.
            if (mode == 0) {
                params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (ToolUtil.getLanguage().contains("ar") || LanguageUtil.getAppLanguage(getContext()).getLanguage().contains("ar")) {
                    codeView.setGravity(Gravity.LEFT);
                } else {
                    codeView.setGravity(Gravity.RIGHT);
                }
            } else if (mode == 3) {
                params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (ToolUtil.getLanguage().contains("ar") || LanguageUtil.getAppLanguage(getContext()).getLanguage().contains("ar")) {
                    codeView.setGravity(Gravity.RIGHT);
                } else {
                    codeView.setGravity(Gravity.LEFT);
                }
            } else {
                // Middle cells only wrap their content.
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            linearLayout.addView(renderView, params);
            editTexts.add(codeView);
        }
        // The containers are added even when empty.
        contentLayout.addView(linearLayout0);
        contentLayout.addView(linearLayout1);
        contentLayout.addView(linearLayout2);
        contentLayout.addView(linearLayout3);
        InputFilter[] filters = {new InputFilter.LengthFilter(1)}; // 限制长度为1
        // Only the last cell is limited to one character; the others can briefly hold two, which
        // the watcher splits. Needs codeLength of at least 1.
        editTexts.get(codeLength - 1).setFilters(filters);
        // Only cell 0 is made focusable here; the others become focusable when setCellText,
        // clearCell or setText focuses them.
        editTexts.get(0).setFocusable(true); //设置输入框可聚集
        editTexts.get(0).setFocusableInTouchMode(true); //设置触摸聚焦
    }

    /**
     * 初始化属性
     */
    private void readAttributes(AttributeSet attrs) {
        // The container layout must be inflated before contentLayout can be found and cells added
        // to it.
        View.inflate(getContext(), R.layout.verification_code, this);
        contentLayout = findViewById(R.id.ll_code_content);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Verificationcode);
        textColor = typedArray.getColor(R.styleable.Verificationcode_code_text_color, //设置属性文本颜色
                getResources().getColor(R.color.wutsapper_text_primary));
        codeLength = typedArray.getInt(R.styleable.Verificationcode_code_number, 64); //设置输入框个数
        // Counts above 8 are rounded up to even: 9 gives 10, 65 gives 66, while 7 stays 7.
        if(codeLength > 8 && codeLength % 2 == 1){
            codeLength++;
        }

        typedArray.recycle();
        // Runs after codeLength and textColor are read, since both are used for each cell.
        createCodeViews();// 添加子View

    }

    /**
     * 获取输入值
     */
    public String getText() {
        // Always returns exactly one character per cell, with a space for an empty cell.
        // suppressCallbacks ends with the value it had on entry.
        boolean wasSuppressed = suppressCallbacks;
        suppressCallbacks = true;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < editTexts.size(); i++) {
            MyEditText codeView = (MyEditText) editTexts.get(i);
            // A cell holding more than one character adds all of them.
            if (codeView.getText() != null && !TextUtils.isEmpty(codeView.getText().toString())) {
                stringBuilder.append(codeView.getText().toString());
            } else {
                stringBuilder.append(" ");
            }
        }
        suppressCallbacks = wasSuppressed;
        return stringBuilder.toString();
    }

    /**
     * The cell is made focusable first because requestFocus fails on a view that can't take focus;
     * its watcher still fires for the empty text.
     */
    private void clearCell(int index) {
        EditText editText = editTexts.get(index);
        editText.setFocusable(true); //设置输入框可聚集
        editText.setFocusableInTouchMode(true); //设置触摸聚焦
        editText.requestFocus();
        editText.setText("");
    }

    /**
     * Same focus steps as clearCell, then sets the text; callers raise suppressCallbacks when the
     * watcher must not react.
     */
    private void setCellText(int index, String str) {
        EditText editText = editTexts.get(index);
        editText.setFocusable(true); //设置输入框可聚集
        editText.setFocusableInTouchMode(true); //设置触摸聚焦
        editText.requestFocus();
        editText.setText(str);
    }

    /**
     * 清除内容
     */
    public void clear() {
        // Suppression prevents one input callback per cell; one call follows with an all-spaces
        // string of editTexts.size() characters.
        suppressCallbacks = true;
        for (int i = 0; i < editTexts.size(); i++) {
            MyEditText codeView = (MyEditText) editTexts.get(i);
            codeView.setText("");
        }
        editTexts.get(0).requestFocus();
        suppressCallbacks = false;
        if (null != inputListener) {
            inputListener.onInput(getText());
        }
    }

    public EditText getFirstEditText() {
        // Returns null only when no cells exist.
        if (editTexts.size() > 0) {
            return editTexts.get(0);
        }
        return null;
    }

    /**
     * Returns null when no cell has focus.
     */
    public EditText getFocusedEditText() {
        for (int i = 0; i < editTexts.size(); i++) {
            MyEditText myEditText = (MyEditText) editTexts.get(i);
            if (myEditText.isFocused()) {
                return myEditText;
            }
        }
        return null;
    }

    /**
     * 设置焦点监听
     */
    public void setOnInputFocusListener(OnInputFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * 设置监听
     */
    public void setOnInputListener(OnInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setOnPasteListener(OnPasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    public interface OnInputListener {
        void onInput(String inputCode);
    }

    public interface OnInputFocusListener {
        void onFocusChange2(boolean focused);
    }

    public interface OnPasteListener {
        void onPaste(String text);
    }

    /**
     * Fills cells from a getText-style string; this does not call OnInputListener.
     */
    public void setText(String text) {
        // Newlines are removed first, so they never take a cell.
        String parseTxt = text.replace("\n", "");
        suppressCallbacks = true;
        char[] chars = null;
        if (!TextUtils.isEmpty(parseTxt)) {
            chars = parseTxt.toCharArray();
        }
        for (int i = 0; i < editTexts.size(); i++) {
            MyEditText codeView = (MyEditText) editTexts.get(i);
            // A space, a missing character or text shorter than the cells leaves a cell empty: "ab
            // c" fills cells 0, 1 and 3 and empties 2; characters past the last cell are dropped.
            if (chars == null || i >= chars.length || ' ' == chars[i]) {
                codeView.setText("");
            } else {
                codeView.setText(chars[i] + "");
            }
        }
        if (chars != null && chars.length > 0) {
            EditText last;
            // Focus goes to the cell of the last character, clamped to the final cell, e.g. length
            // 4 focuses cell 3.
            if (chars.length - 1 < editTexts.size()) {
                last = editTexts.get(chars.length - 1);
            } else {
                last = editTexts.get(editTexts.size() - 1);
            }
            last.setFocusable(true); //设置输入框可聚集
            last.setFocusableInTouchMode(true); //设置触摸聚焦
            last.requestFocus();
            // Cursor after the single character; skipped for an empty cell.
            if(last.getText() != null && last.getText().length() > 0) {
                last.setSelection(1);
            }
        }
        // Always ends unsuppressed, even if suppression was raised before the call.
        suppressCallbacks = false;
    }
}
