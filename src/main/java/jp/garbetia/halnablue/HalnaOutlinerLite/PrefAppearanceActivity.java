/*
 * Edits the app's appearance preferences on a working copy. onCreate reads each value from the
 * shared preferences file into a field, falling back to resource defaults, and shows it in a
 * ColorView, a spinner or a text field. A tap on a color opens a picker seeded with that field,
 * and the picker's callback updates only the field and its view. Nothing is written until OK, when
 * saveSettings writes every field and spinner back with commit, while Cancel or leaving the screen
 * discards the changes. The switch button color is kept split, with its RGB in switchButtonColor
 * and its alpha as text in transparencyEdit, and the two are recombined for the preview and on
 * save.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class PrefAppearanceActivity extends Activity {
    private ColorView nodeBackColorView;
    private ColorView nodeFontColorView;
    private Spinner nodeFontSizeSpinner;
    private ColorView expandCollapseColorView;
    private ColorView textBackColorView;
    private ColorView textFontColorView;
    private Spinner textFontSizeSpinner;
    private Spinner lineSpaceSpinner;
    private ColorView selectedNodeColorView;
    private ColorView markColorView;
    private ColorView separatorColorView;
    private ColorView toolbarColorView;
    private ColorView switchButtonColorView;
    private View switchButtonPreview;
    private EditText transparencyEdit;
    private Spinner switchButtonSizeSpinner;

    /**
     * Working copies of the stored colors, written back only by saveSettings.
     */
    private int nodeBackColor;
    private int nodeFontColor;
    private int textBackColor;
    private int textFontColor;
    private int selectedNodeColor;
    private int markColor;
    private int separatorColor;
    private int expandCollapseColor;
    private int toolbarColor;
    /**
     * Holds the RGB part; its alpha is ignored, since the alpha used for the preview and on save
     * comes from transparencyEdit.
     */
    private int switchButtonColor;
    /**
     * Loaded sizes used only to choose the initial spinner positions; saveSettings reads the
     * spinners instead.
     */
    private float nodeSize;
    private float textSize;
    private float lineSpace;

    /**
     * Numeric font sizes that saveSettings indexes with a spinner position, so the array must have
     * at least as many entries as the font size spinners.
     */
    private float[] fontSizeValues;

    private Button okButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_appearance);

        nodeBackColorView = (ColorView) findViewById(R.id.prefColor_NodeBackColor);
        nodeFontColorView = (ColorView) findViewById(R.id.prefColor_NodeFontColor);
        nodeFontSizeSpinner = (Spinner) findViewById(R.id.prefColor_NodeFontSize);
        expandCollapseColorView = (ColorView) findViewById(R.id.prefColor_ExpandCollapseColor);
        textBackColorView = (ColorView) findViewById(R.id.prefColor_TextBackColor);
        textFontColorView = (ColorView) findViewById(R.id.prefColor_TextFontColor);
        textFontSizeSpinner = (Spinner) findViewById(R.id.prefColor_TextFontSize);
        lineSpaceSpinner = (Spinner) findViewById(R.id.prefColor_LineSpace);
        selectedNodeColorView = (ColorView) findViewById(R.id.prefColor_SelectedNode);
        markColorView = (ColorView) findViewById(R.id.prefColor_Mark);
        separatorColorView = (ColorView) findViewById(R.id.prefColor_Separator);
        toolbarColorView = (ColorView) findViewById(R.id.prefColor_Toolbar);
        switchButtonColorView = (ColorView) findViewById(R.id.prefColor_SwitchButton);
        switchButtonPreview = findViewById(R.id.prefColor_SwitchButton_Preview);
        transparencyEdit = (EditText) findViewById(R.id.prefColor_SwitchButton_Transparency);
        switchButtonSizeSpinner = (Spinner) findViewById(R.id.prefColor_SwitchButton_Size);
        okButton = (Button) findViewById(R.id.prefColor_btnOk);
        cancelButton = (Button) findViewById(R.id.prefColor_btnCancel);

        // All ten color views share one listener, which dispatches by view id.
        nodeBackColorView.setOnClickListener(colorClickListener);
        nodeFontColorView.setOnClickListener(colorClickListener);
        expandCollapseColorView.setOnClickListener(colorClickListener);
        textBackColorView.setOnClickListener(colorClickListener);
        textFontColorView.setOnClickListener(colorClickListener);
        selectedNodeColorView.setOnClickListener(colorClickListener);
        markColorView.setOnClickListener(colorClickListener);
        separatorColorView.setOnClickListener(colorClickListener);
        toolbarColorView.setOnClickListener(colorClickListener);
        switchButtonColorView.setOnClickListener(colorClickListener);

        okButton.setOnClickListener(okCancelListener);
        cancelButton.setOnClickListener(okCancelListener);

        SharedPreferences prefs = getSharedPreferences(Settings.prefName, MODE_PRIVATE);
        Resources res = getResources();
        // Each value falls back to its resource default when its key is absent.
        nodeBackColor = prefs.getInt(Settings.colorNodeBack,
                res.getColor(R.color.default_nodebackground));
        nodeFontColor = prefs.getInt(Settings.colorNodeFont,
                res.getColor(R.color.default_nodefont));
        nodeSize = prefs.getFloat(Settings.sizeTitleTree,
                Float.parseFloat(getString(R.string.default_nodesize)));
        expandCollapseColor = prefs.getInt(Settings.colorExpand,
                res.getColor(R.color.default_expandcollapse));
        nodeBackColorView.setColor(nodeBackColor);
        nodeFontColorView.setColor(nodeFontColor);
        textBackColor = prefs.getInt(Settings.colorTextBack,
                res.getColor(R.color.default_textbackground));
        textFontColor = prefs.getInt(Settings.colorTextFont,
                res.getColor(R.color.default_textfont));
        textSize = prefs.getFloat(Settings.sizeTextLiner,
                Float.parseFloat(getString(R.string.default_textsize)));
        textBackColorView.setColor(textBackColor);
        textFontColorView.setColor(textFontColor);

        // Matches the stored spacing against the spinner's entries by exact float equality; if
        // nothing matches, the spinner keeps its initial selection. Example: a stored 1.5 selects
        // the entry whose text parses to 1.5.
        float lineSpaceDefaultValue = Float.parseFloat(res.getString(R.string.default_linespace));
        lineSpace = prefs.getFloat(Settings.lineSpace, lineSpaceDefaultValue);
        String[] lineSpaceList = res.getStringArray(R.array.list_linespace);
        for (int i = 0; i < lineSpaceList.length; i++) {
            if (lineSpace == Float.parseFloat(lineSpaceList[i])) {
                lineSpaceSpinner.setSelection(i);
                break;
            }
        }

        selectedNodeColor = prefs.getInt(Settings.colorSelected,
                res.getColor(R.color.default_selectednode));
        selectedNodeColorView.setColor(selectedNodeColor);
        markColor = prefs.getInt(Settings.colorMark,
                res.getColor(R.color.default_mark));
        markColorView.setColor(markColor);
        separatorColor = prefs.getInt(Settings.colorSeparator,
                res.getColor(R.color.default_separator));
        separatorColorView.setColor(separatorColor);
        expandCollapseColor = prefs.getInt(Settings.colorExpand,
                res.getColor(R.color.default_expandcollapse));
        expandCollapseColorView.setColor(expandCollapseColor);
        toolbarColor = prefs.getInt(Settings.colorToolbar,
                res.getColor(R.color.default_toolbar));
        toolbarColorView.setColor(toolbarColor);

        // The stored value is full ARGB and is split so that the color view shows opaque RGB and
        // the text field shows the alpha. Example: 0x80FF0000 gives switchButtonColor 0xFFFF0000
        // and the text "128".
        int rgb = prefs.getInt(Settings.swButtonColor,
                res.getColor(R.color.default_switchButton_color));
        switchButtonColor = Color.rgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
        switchButtonColorView.setColor(switchButtonColor);

        transparencyEdit.setText(String.valueOf(Color.alpha(rgb)));
        // Added after setText, so loading the stored alpha does not trigger the watcher.
        transparencyEdit.addTextChangedListener(transparencyWatcher);
        // The size is stored as a spinner position, defaulting to 1.
        switchButtonSizeSpinner.setSelection(
                prefs.getInt(Settings.swButtonSize, 1));
        // Needs both switchButtonColor and the transparency text that were set above.
        updateSwitchButtonPreview();

        // Must be filled before the two matching loops below and before any save, since both index
        // it.
        String[] fontSizes = getResources().getStringArray(R.array.list_fontsize_entrievalues);
        fontSizeValues = new float[fontSizes.length];
        for (int i = 0; i < fontSizeValues.length; i++) {
            fontSizeValues[i] = Float.parseFloat(fontSizes[i]);
        }
        // Exact float match again; a stored size that is not in the list leaves the spinner at its
        // initial selection.
        for (int i = 0; i < fontSizes.length; i++) {
            if (nodeSize == fontSizeValues[i]) {
                nodeFontSizeSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < fontSizes.length; i++) {
            if (textSize == fontSizeValues[i]) {
                textFontSizeSpinner.setSelection(i);
                break;
            }
        }

        setTitle(R.string.AappearanceActivityTitle);
    }

    private void saveSettings() {
        // Every key is written on each save, changed or not.
        SharedPreferences.Editor editor = getSharedPreferences(Settings.prefName, MODE_PRIVATE).edit();
        editor.putInt(Settings.colorNodeBack, nodeBackColor);
        editor.putInt(Settings.colorNodeFont, nodeFontColor);
        editor.putInt(Settings.colorTextBack, textBackColor);
        editor.putInt(Settings.colorTextFont, textFontColor);
        editor.putInt(Settings.colorSelected, selectedNodeColor);
        editor.putInt(Settings.colorMark, markColor);
        editor.putInt(Settings.colorSeparator, separatorColor);
        editor.putInt(Settings.colorExpand, expandCollapseColor);
        editor.putInt(Settings.colorToolbar, toolbarColor);
        // Recombines the typed alpha with the picked RGB. Example: alpha 128 with 0xFFFF0000
        // stores 0x80FF0000. An empty field counts as 0.
        int alpha = StringUtils.parseIntOrZero(transparencyEdit.getText().toString(), null);
        int ARGB = Color.argb(alpha, Color.red(switchButtonColor),
                Color.green(switchButtonColor), Color.blue(switchButtonColor));
        // Stored as a position, which matches how onCreate restores it.
        editor.putInt(Settings.swButtonSize, switchButtonSizeSpinner.getSelectedItemPosition());
        editor.putInt(Settings.swButtonColor, ARGB);
        // Font sizes are saved as the numeric value at the selected position, not as the position
        // itself.
        editor.putFloat(Settings.sizeTitleTree,
                fontSizeValues[nodeFontSizeSpinner.getSelectedItemPosition()]);
        editor.putFloat(Settings.sizeTextLiner,
                fontSizeValues[textFontSizeSpinner.getSelectedItemPosition()]);
        // Requires the line spacing spinner's items to be strings that parse as floats; otherwise
        // the cast or the parse throws.
        editor.putFloat(Settings.lineSpace,
                Float.parseFloat((String) lineSpaceSpinner.getSelectedItem()));
        // commit writes synchronously, so the values are stored before the OK handler finishes the
        // activity.
        editor.commit();
    }


    /**
     * Runs on every edit of the alpha field. Empty text is left alone and does not refresh the
     * preview. A value above 255 is rewritten as "255", which re-enters this watcher and refreshes
     * the preview with 255, and then the outer call refreshes it again. Example: typing "300"
     * shows "255" and draws the preview at alpha 255.
     */
    private final TextWatcher transparencyWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) return;
            int value = Integer.parseInt(s.toString());
            if (255 < value) {
                transparencyEdit.setText("255");
            }
            updateSwitchButtonPreview();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Reads the alpha from the text field, with empty text giving 0, and combines it with the RGB
     * of switchButtonColor. SRC_IN keeps the drawable's shape, replaces its colors with that ARGB
     * and scales its opacity by the alpha, so alpha 0 makes the preview invisible.
     */
    private void updateSwitchButtonPreview() {
        int rgb = StringUtils.parseIntOrZero(transparencyEdit.getText().toString(), null);
        int ARGB = Color.argb(rgb, Color.red(switchButtonColor), Color.green(switchButtonColor),
                Color.blue(switchButtonColor));
        BitmapDrawable image =
                (BitmapDrawable)getResources().getDrawable(R.drawable.switch_button);
        image.setColorFilter(new PorterDuffColorFilter(ARGB, PorterDuff.Mode.SRC_IN));
        switchButtonPreview.setBackgroundDrawable(image);
    }

    /**
     * Seeds the picker with the current working value. The callback changes only the field and its
     * swatch, and preferences stay untouched until OK. The picker methods that follow work the
     * same way.
     */
    private void pickNodeBackColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        nodeBackColor = color;
                        nodeBackColorView.setColor(nodeBackColor);
                    }
                });
        colorPicker.setColor(nodeBackColor);
        colorPicker.show();
    }

    private void pickNodeFontColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        nodeFontColor = color;
                        nodeFontColorView.setColor(nodeFontColor);
                    }
                });
        colorPicker.setColor(nodeFontColor);
        colorPicker.show();
    }

    private void pickExpandCollapseColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        expandCollapseColor = color;
                        expandCollapseColorView.setColor(expandCollapseColor);
                    }
                });
        colorPicker.setColor(expandCollapseColor);
        colorPicker.show();
    }

    private void pickTextBackColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textBackColor = color;
                        textBackColorView.setColor(textBackColor);
                    }
                });
        colorPicker.setColor(textBackColor);
        colorPicker.show();
    }

    private void pickTextFontColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textFontColor = color;
                        textFontColorView.setColor(textFontColor);
                    }
                });
        colorPicker.setColor(textFontColor);
        colorPicker.show();
    }

    private void pickSelectedNodeColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        selectedNodeColor = color;
                        selectedNodeColorView.setColor(selectedNodeColor);
                    }
                });
        colorPicker.setColor(selectedNodeColor);
        colorPicker.show();
    }

    private void pickMarkColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        markColor = color;
                        markColorView.setColor(markColor);
                    }
                });
        colorPicker.setColor(markColor);
        colorPicker.show();
    }

    private void pickSeparatorColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        separatorColor = color;
                        separatorColorView.setColor(separatorColor);
                    }
                });
        colorPicker.setColor(separatorColor);
        colorPicker.show();
    }

    private void pickToolbarColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        toolbarColor = color;
                        toolbarColorView.setColor(toolbarColor);
                    }
                });
        colorPicker.setColor(toolbarColor);
        colorPicker.show();
    }

    /**
     * Unlike the other pickers, it also refreshes the preview, which depends on this color. Only
     * the RGB part of the picked color is used in the preview and on save, because the alpha stays
     * in the text field.
     */
    private void pickSwitchButtonColor() {
        ColorPickerDialog colorPicker = new ColorPickerDialog(this,
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        switchButtonColor = color;
                        switchButtonColorView.setColor(switchButtonColor);
                        updateSwitchButtonPreview();
                    }
                });
        colorPicker.setColor(switchButtonColor);
        colorPicker.show();
    }

    /**
     * Dispatches by view id to the matching picker; a view id that is not listed does nothing.
     */
    private final View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.prefColor_NodeBackColor:      pickNodeBackColor();break;
                case R.id.prefColor_NodeFontColor:      pickNodeFontColor();break;
                case R.id.prefColor_ExpandCollapseColor:pickExpandCollapseColor();break;
                case R.id.prefColor_TextBackColor:      pickTextBackColor();break;
                case R.id.prefColor_TextFontColor:      pickTextFontColor();break;
                case R.id.prefColor_SelectedNode:       pickSelectedNodeColor();break;
                case R.id.prefColor_Mark:               pickMarkColor();break;
                case R.id.prefColor_Separator:          pickSeparatorColor();break;
                case R.id.prefColor_Toolbar:            pickToolbarColor();break;
                case R.id.prefColor_SwitchButton:       pickSwitchButtonColor();break;
            }
        }
    };

    /**
     * The OK case has no break, so it saves and then falls into the Cancel case. Both buttons end
     * by finishing the activity, and Cancel leaves the working copies unsaved.
     */
    private final View.OnClickListener okCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.prefColor_btnOk:
                    saveSettings();
                case R.id.prefColor_btnCancel:
                    finish();
            }
        }
    };
}
