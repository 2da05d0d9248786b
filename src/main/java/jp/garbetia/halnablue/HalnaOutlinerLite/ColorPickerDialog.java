/*
 * Lets the user pick a colour either on a hue/saturation plane with a separate brightness bar, or
 * by tapping one of ten preset swatches or six remembered custom swatches. All of these write the
 * same hsv array. After each write the code calls updateGradient, which redraws the brightness bar
 * for the current hue and saturation, and updateLabels, which refreshes the preview and the
 * RGB/HSV text. On OK, saveCustomColor turns hsv into a colour and passes it to the listener. It
 * then records the colour in the six-slot custom list and stores that list in SharedPreferences,
 * and onCreate reads the list back the next time the dialog is created.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/***
 * カラーダイアログ
 */
public class ColorPickerDialog extends Dialog
{
    /** コールバック用のインターフェース. */
    public interface OnColorSelectedListener
    {
        /***
         * 色選択時に呼び出される
         * @param color 選択された色
         */
        void onColorSelected(int color);
    }

    /** Listener. */
    private OnColorSelectedListener listener;
    /** View. */
    private HueSaturationView hueSaturationView;
    /** View. */
    private ValueSlider valueView;
    /** Root View. */
    private View rootView;
    /** Hue height. */
    private final int hueHeight = dpToPx(136.0f);
    /** Bar height. */
    private final int barHeight = hueHeight;
    /** Hue Width. */
    private final int hueWidth = dpToPx(196.0f);
    /** Bar width. */
    private final int barWidth = dpToPx(24.0f);
    /** Paint. */
    private Paint paint;
    /** TextView Red. */
    private TextView redLabel;
    /** TextView Green. */
    private TextView greenLabel;
    /** TextView Blue. */
    private TextView blueLabel;
    /** TextView Hue. */
    private TextView hueLabel;
    /** TextView Saturation. */
    private TextView saturationLabel;
    /** TextView Value. */
    private TextView valueLabel;
    /** Selected View. */
    private View selectedColorView;
    /** OK Button. */
    private Button okButton;
    /** Cancel Button. */
    private Button cancelButton;
    /** Color swatches. */
    private View[] ruColorViews = new View[6];
    /** Color swatches. */
    private View[] kihonColorViews = new View[10];

    /** 自作カラー.*/
    private int[] customColors = new int[6];
    /** プリセットカラー.*/
    private int[] presetColors = new int[] {
    Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY,
    Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW, Color.WHITE };
    /** HSV保持. */
    private float[] hsv = new float[3];

    /**
     * コンストラクタ.
     * @param context Context
     * @param listener コールバックインターフェース
     */
    public ColorPickerDialog(final Context context, final OnColorSelectedListener listener)
    {
        // The dp-sized fields are initialized right after this superclass call returns, which is
        // what lets dpToPx reach the context during field initialization.
        super(context);
        this.listener = listener;
        // The selection starts as white (H 0, S 0, V 1). setColor can overwrite it before the
        // dialog is shown, and onCreate then renders whatever it holds.
        Color.colorToHSV(Color.WHITE, this.hsv);
    }

    /**
     * DP -> PX 変換.
     * @param dp Dip
     * @return Pixel
     */
    private int dpToPx(final float dp)
    {
        float px = dp * this.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 136 dp gives
        // 204 and 24 dp gives 36.
        return (int) (px + 0.5f);
    }

    /***
     * カスタム色をセットする.
     */
    private void saveCustomColor()
    {
        // The listener receives the colour before the custom list is touched or written to
        // preferences.
        int color = Color.HSVToColor(this.hsv);
        this.listener.onColorSelected(color);
        if (color == 0)
        {
            return;
        }

        // 既存データチェック
        boolean isExist = false;
        // A colour already present in any slot is not added again, but the list is still written
        // back below.
        for (int i = 0; i < 6; i++)
        {
            int setColor = this.customColors[i];
            if (setColor == color)
            {
                isExist = true;
            }
        }

        if (!isExist)
        {
            int empty = -1;
            // 空セルを検索
            for (int i = 0; i < 6; i++)
            {
                if (this.customColors[i] == 0)
                {
                    empty = i;
                    break;
                }
            }

            // When all six slots are taken, the oldest entry at index 0 is dropped by shifting the
            // rest left, and the new colour goes into the freed last slot; slots A to F plus a new
            // G become B, C, D, E, F, G.
            if (empty < 0)
            {
                // 空セルが無い -> 先頭を殺して追加
                for (int i = 1; i < 6; i++)
                {
                    this.customColors[i - 1] = this.customColors[i];
                    empty = 5;
                }
            }

            // empty is either the first zero slot found or 5 after the shift.
            this.customColors[empty] = color;
        }

        // セーブ
        int i = 0;
        SharedPreferences pf =
                this.getContext().getSharedPreferences(Settings.colorDialog, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();
        // Each slot is saved under COLOR0 to COLOR5, the same keys onCreate reads back; commit
        // writes synchronously before the dialog is dismissed.
        for (i = 0; i < 6; i++)
        {
            editor.putInt("COLOR" + i, this.customColors[i]);
        }
        editor.commit();
    }

    /***
     * TextView更新.
     */
    private void updateLabels()
    {
        // For pure red the labels read R: 255, G: 0, B: 0, H: 0.0, S: 1.000, V: 1.000.
        int color = Color.HSVToColor(this.hsv);
        this.selectedColorView.setBackgroundColor(color);
        this.redLabel.setText(String.format("R: %d", Color.red(color)));
        this.greenLabel.setText(String.format("G: %d", Color.green(color)));
        this.blueLabel.setText(String.format("B: %d", Color.blue(color)));
        this.hueLabel.setText(String.format("H: %3.1f", this.hsv[0]));
        this.saturationLabel.setText(String.format("S: %1.3f", this.hsv[1]));
        this.valueLabel.setText(String.format("V: %1.3f", this.hsv[2]));
    }

    /***
     * グラデーション更新.
     */
    private void updateGradient()
    {
        // The bar keeps the current hue and saturation and runs from value 1 at the top to value 0
        // (black) at the bottom, matching ValueSlider's touch mapping where y 0 means V 1.
        float[] max = new float[3];
        max[0] = this.hsv[0];
        max[1] = this.hsv[1];
        max[2] = 1.0f;
        int maxColor = Color.HSVToColor(max);
        max[2] = 0.0f;
        int minColor = Color.HSVToColor(max);
        Shader shader =
                new LinearGradient(0, 0, 0, this.barHeight, maxColor, minColor, Shader.TileMode.CLAMP);
        // The shader is set on the dialog's shared paint, which only exists once the ValueSlider
        // has been constructed.
        this.paint.setShader(shader);
        // The slider draws with that paint, so it must be redrawn to show the new gradient.
        this.valueView.invalidate();
    }

    /***
     * カラー設定.
     * @param color セット色
     */
    public void setColor(final int color)
    {
        // Only the stored HSV changes; the views pick it up in onCreate, or at the next swatch tap
        // or touch.
        Color.colorToHSV(color, this.hsv);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        this.rootView = inflater.inflate(R.layout.dialog_color, null);
        this.selectedColorView = this.rootView.findViewById(R.id.selectedColor);
        this.ruColorViews[0] = this.rootView.findViewById(R.id.ruColor0);
        this.ruColorViews[1] = this.rootView.findViewById(R.id.ruColor1);
        this.ruColorViews[2] = this.rootView.findViewById(R.id.ruColor2);
        this.ruColorViews[3] = this.rootView.findViewById(R.id.ruColor3);
        this.ruColorViews[4] = this.rootView.findViewById(R.id.ruColor4);
        this.ruColorViews[5] = this.rootView.findViewById(R.id.ruColor5);
        for (int i = 0; i < 6; i++)
        {
            // The view id is replaced with its index so customSwatchListener can use getId()
            // directly as an index into customColors.
            this.ruColorViews[i].setId(i);
            this.ruColorViews[i].setOnClickListener(this.customSwatchListener);
        }
        this.kihonColorViews[0] = this.rootView.findViewById(R.id.kihonColor00);
        this.kihonColorViews[1] = this.rootView.findViewById(R.id.kihonColor01);
        this.kihonColorViews[2] = this.rootView.findViewById(R.id.kihonColor02);
        this.kihonColorViews[3] = this.rootView.findViewById(R.id.kihonColor03);
        this.kihonColorViews[4] = this.rootView.findViewById(R.id.kihonColor04);
        this.kihonColorViews[5] = this.rootView.findViewById(R.id.kihonColor05);
        this.kihonColorViews[6] = this.rootView.findViewById(R.id.kihonColor06);
        this.kihonColorViews[7] = this.rootView.findViewById(R.id.kihonColor07);
        this.kihonColorViews[8] = this.rootView.findViewById(R.id.kihonColor08);
        this.kihonColorViews[9] = this.rootView.findViewById(R.id.kihonColor09);
        for (int i = 0; i < 10; i++)
        {
            // Likewise the preset views get ids 0 to 9 so presetSwatchListener can index
            // presetColors with getId().
            this.kihonColorViews[i].setId(i);
            this.kihonColorViews[i].setOnClickListener(this.presetSwatchListener);
            // A transparent entry is shown white, the same way an empty custom slot is.
            if (this.presetColors[i] == Color.TRANSPARENT)
            {
                this.kihonColorViews[i].setBackgroundColor(Color.WHITE);
            }
            else
            {
                this.kihonColorViews[i].setBackgroundColor(this.presetColors[i]);
            }
        }

        this.okButton = (Button)this.rootView.findViewById(R.id.btnOK);
        this.cancelButton = (Button)this.rootView.findViewById(R.id.btnCancel);
        // OK and Cancel keep their resource ids, which buttonListener compares to tell them apart.
        this.okButton.setOnClickListener(this.buttonListener);
        this.cancelButton.setOnClickListener(this.buttonListener);

        this.redLabel = (TextView)this.rootView.findViewById(R.id.tvRed);
        this.greenLabel = (TextView)this.rootView.findViewById(R.id.tvGreen);
        this.blueLabel = (TextView)this.rootView.findViewById(R.id.tvBlue);
        this.hueLabel = (TextView)this.rootView.findViewById(R.id.tvHue);
        this.saturationLabel = (TextView)this.rootView.findViewById(R.id.tvSaturation);
        this.valueLabel = (TextView)this.rootView.findViewById(R.id.tvValue);

        this.hueSaturationView = new HueSaturationView(this.getContext());
        this.hueSaturationView.setId(1);
        this.hueSaturationView.setBackgroundColor(Color.WHITE);
        FrameLayout layoutHS = (FrameLayout)this.rootView.findViewById(R.id.layoutHS);
        layoutHS.addView(this.hueSaturationView);
        // Constructing the slider also creates the shared paint, so it has to happen before
        // updateGradient below.
        this.valueView = new ValueSlider(this.getContext());
        this.valueView.setBackgroundColor(Color.WHITE);
        FrameLayout layoutV = (FrameLayout)this.rootView.findViewById(R.id.layoutV);
        layoutV.addView(this.valueView);

        // Both refreshes read hsv, so a colour passed to setColor before showing appears at once.
        this.updateGradient();
        this.updateLabels();

        // カスタムデータの復元
        for (int i = 0; i < 6; i++)
        {
            SharedPreferences pf =
                    this.getContext().getSharedPreferences(
                            Settings.colorDialog,
                            Context.MODE_PRIVATE);
            // A missing key yields TRANSPARENT (0), the marker for an empty slot that
            // saveCustomColor fills first; empty slots are painted white.
            this.customColors[i] = pf.getInt("COLOR" + i, Color.TRANSPARENT);
            if (this.customColors[i] == Color.TRANSPARENT)
            {
                this.ruColorViews[i].setBackgroundColor(Color.WHITE);
            }
            else
            {
                this.ruColorViews[i].setBackgroundColor(this.customColors[i]);
            }
        }

        this.setContentView(this.rootView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setTitle(R.string.ColorDialogTitle);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // On API 11 and above the window width is set to the laid-out content width plus a fixed
        // 34 pixels, and this is repeated on every focus change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            int width = this.rootView.getWidth() + 34;
            layoutParams.width = width;
            this.getWindow().setAttributes(layoutParams);
        }
    }

    /** Listener. */
    private final View.OnClickListener customSwatchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final int id = v.getId();
            int color = customColors[id];
            // An empty slot loads white, which is H 0, S 0, V 1.
            if (color == Color.TRANSPARENT)
            {
                color = Color.WHITE;
            }
            Color.colorToHSV(color, hsv);
            updateGradient();
            updateLabels();
        }
    };

    /** Listener. */
    private final View.OnClickListener presetSwatchListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final int id = v.getId();
            // Tapping a preset replaces the whole HSV selection, including value, then redraws the
            // bar and labels.
            Color.colorToHSV(presetColors[id], hsv);
            updateGradient();
            updateLabels();
        }
    };

    /** Listener. */
    private final View.OnClickListener buttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final int id = v.getId();
            // Only OK saves and notifies the listener; Cancel just dismisses, and the callback is
            // not called.
            if (id == R.id.btnOK)
            {
                saveCustomColor();
            }
            ColorPickerDialog.this.dismiss();
        }
    };

    /**
     * Value Slider.
     */
    private class ValueSlider extends View
    {
        /**
         * @param context Context
         */
        public ValueSlider(final Context context)
        {
            super(context);

            // The slider creates the dialog's shared paint, which updateGradient later gives its
            // shader; until this runs that paint is null.
            ColorPickerDialog.this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ColorPickerDialog.this.paint.setStrokeWidth(barWidth);
        }

        @Override
        protected void onDraw(final Canvas canvas)
        {
            super.onDraw(canvas);
            // A line barWidth thick centred at barWidth / 2 covers the whole view width, so the
            // stroke paints the full bar with the gradient.
            canvas.drawLine(
                    barWidth / 2,
                    0,
                    barWidth / 2,
                    barHeight,
                    paint);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
        {
            // The size is fixed and the parent's measure specs are ignored.
            this.setMeasuredDimension(barWidth, barHeight);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event)
        {
            // y is clamped to the bar so the value below stays between 0 and 1.
            float y = event.getY();
            if (y < 0) { y = 0; }
            if (y > barHeight) { y = barHeight; }
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // V is 1 at the top and 0 at the bottom; with barHeight 272, y 68 gives 1 -
                    // 68/272 = 0.75. Only the labels update, because the bar gradient depends on
                    // hue and saturation alone.
                    ColorPickerDialog.this.hsv[2] = 1.0f - (1.0f / barHeight) * y;
                    ColorPickerDialog.this.updateLabels();
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            // Returning true claims the gesture, so MOVE events keep arriving after DOWN.
            return true;
        }
    }

    /***
     * Hue View.
     */
    private class HueSaturationView extends View
    {
        /** Saturation step. */
        private final float hueStep = 1.0f / barHeight;
        /** Hue angles. */
        private final int[] hueAngles = new int[] {
            0, 60, 120, 180, 240, 300, 0 };
        /** Paint. */
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * @param context Context.
         */
        public HueSaturationView(final Context context)
        {
            // hueStep, 1 / barHeight, equals 1 / hueHeight because the two heights are the same.
            // hueAngles ends at 0 again so the seven stops wrap back to red at the right edge.
            super(context);
            this.paint.setStrokeWidth(1.0f);
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(final Canvas canvas)
        {
            super.onDraw(canvas);
            int[] colors = new int[7];
            // This local hsv shadows the dialog's selection, so drawing never changes the picked
            // colour; the plane is always drawn at V 1.
            float[] hsv = new float[3];
            hsv[1] = 1.0f;
            hsv[2] = 1.0f;
            // Each row is a one-pixel line. Saturation is 1 at row 0 and drops by hueStep per row,
            // so the bottom row has saturation 1 / hueHeight.
            for (int row = 0; row < hueHeight; row++)
            {
                for (int col = 0; col < 7; col++)
                {
                    hsv[0] = this.hueAngles[col];
                    colors[col] = Color.HSVToColor(hsv);
                }
                LinearGradient gradient =
                        new LinearGradient(0, 0, hueWidth, 0, colors, null, Shader.TileMode.CLAMP);
                this.paint.setShader(gradient);
                canvas.drawLine(0, row, hueWidth, row, this.paint);

                hsv[1] -= hueStep;
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
        {
            this.setMeasuredDimension(hueWidth, hueHeight);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();
            // Both coordinates are clamped to the plane before conversion, so hue stays within 0
            // to 360 and saturation within 0 to 1.
            if (x < 0) { x = 0; }
            if (x > hueWidth) { x = hueWidth; }
            if (y < 0) { y = 0; }
            if (y > hueHeight) { y = hueHeight; }

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Hue is linear in x: with hueWidth 392, x 98 gives 90 degrees. Saturation is
                    // 1 - y / hueHeight, so the top edge is fully saturated.
                    ColorPickerDialog.this.hsv[0] = (360.0f / hueWidth) * x;
                    ColorPickerDialog.this.hsv[1] = 1.0f - this.hueStep * y;
                    // Value is reset to 1 because the plane is drawn at full brightness.
                    // updateGradient then rebuilds the bar for the new hue and saturation.
                    ColorPickerDialog.this.hsv[2] = 1.0f;
                    updateGradient();
                    updateLabels();
                    break;
            }

            return true;
        }

    }
}
