/*
 * Lets the user pick a drawing tool, a pen size and a zoom option in a dialog, and hands the
 * choice back to the hosting context through PenSizeListener. onCreate loads the last saved tool,
 * size, radio choice and zoom flag from shared preferences and shows them. Radio clicks and slider
 * moves then update penSize and set changed. saveAndApply writes the state back and calls
 * onPenChanged; it runs on OK, or on a single tool tap while changed is still false, and both
 * close the dialog. The static prefs and prefsEditor are set only in onCreate, so saving needs
 * onCreate to have run first.
 */
package com.miritor.animemangacoloringpages;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class PenEditorDialog extends Dialog implements View.OnClickListener  {

    private static final String TAG = "t0";
    private Context context;
    /**
     * True when the size comes from one of the five radios and false once the slider sets it; only
     * syncRadioSize sets it and the slider clears it. It is saved as RadioFlag so onCreate knows
     * whether to restore a radio or the slider position.
     */
    private boolean radioFlag;
    /**
     * Which radio, 1 to 5, gave the size; saved as RadioPosition. It stays 0 until a radio is
     * synced, and onCreate checks no radio for any value outside 1 to 5.
     */
    private int radioPosition;

    /**
     * Receives the final pen width and tool each time saveAndApply runs.
     */
    public interface PenSizeListener{
        void onPenChanged(final float penWidth, final ColouringBookView.ControlType controlType);
    }

    private PenSizeListener listener;


    private RadioGroup rgPenSize;
    private RadioButton radioIndex1, radioIndex2, radioIndex3, radioIndex4, radioIndex5;

    private SeekBar sbPenSize;
    /**
     * Starts at 10, but onCreate always overwrites it with the saved size, which the coloring
     * view sets to 10 on its first layout.
     */
    public float penSize = 10;
    private TextView tvPenSize;
    private Button btnCancel, btnOk;

    private ImageView ivEraser, ivFill, ivPencil, ivDotBrush, ivAm, ivAm2, ivWm, ivPm, ivPm2, ivFm;
    private LinearLayout llEraser, llFill, llPencil, llDotBrush, llAm, llAm2, llWm, llPm, llPm2, llFm;

    private CheckBox chkZoom;
    /**
     * Name of a ColouringBookView.ControlType constant, kept as text so it can be saved as it is
     * and turned back with valueOf in saveAndApply and onCreate.
     */
    private String controlType;
    /**
     * Set by any radio click or slider move and never reset here; from then on a tool tap only
     * highlights the tool, and the user must press OK to apply it.
     */
    private boolean changed=false;

    /**
     * Used in onCreate as the preferences mode; nothing here assigns it, so unless other code
     * does, it stays 0, the value of Context.MODE_PRIVATE.
     */
    static int prefsMode;
    /**
     * Shared by all instances and reopened in each onCreate; saveAndApply writes through
     * prefsEditor, so it must not run before the first onCreate.
     */
    static SharedPreferences prefs;
    static  SharedPreferences.Editor prefsEditor;

    public PenEditorDialog(final Context context) {
        super(context);
        this.context = context;
        // The context must implement PenSizeListener, otherwise this cast throws
        // ClassCastException and the dialog cannot be built.
        listener = (PenSizeListener) context;
    }

    /**
     * Handles clicks on the five size radios. It is a click listener, not a check listener, so the
     * setChecked calls in onCreate and uncheckAllSizes do not run it and do not set changed.
     */
    class RadioSizeListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            Log.d(TAG,"PenSizeCheckChange() : ");
            syncRadioSize();
            // A null thumb hides the slider knob to show that the slider no longer sets the size;
            // onProgressChanged puts it back.
            sbPenSize.setThumb(null);
            tvPenSize.setText(String.valueOf(getPenSize()));
            changed = true;
        }
    }

    public float getPenSize() {
        return penSize;
    }

    /**
     * setChecked does not fire the click listeners, so this changes no size, flag or changed
     * state.
     */
    public void uncheckAllSizes(){
        Log.d(TAG,"setOnPenSizeUncheck() : ");
        radioIndex1.setChecked(false);
        radioIndex2.setChecked(false);
        radioIndex3.setChecked(false);
        radioIndex4.setChecked(false);
        radioIndex5.setChecked(false);
    }

    public void setPenSize(final float penSize){
        this.penSize = penSize;
    }

    /**
     * Maps the checked radio to a size: 1 to 2, 2 to 5, 3 to 10, 4 to 20, 5 to 30. The checks are
     * separate ifs, so if more than one were checked the last one wins; radios 2 and 4 would give
     * 20 and position 4. radioFlag is set even when no radio is checked, and both callers run it
     * only once a radio is checked.
     */
    private void syncRadioSize(){
        if (radioIndex1.isChecked()){
            penSize = 2;
            radioPosition = 1;
        }if (radioIndex2.isChecked()){
            penSize = 5;
            radioPosition = 2;
        }if (radioIndex3.isChecked()){
            penSize = 10;
            radioPosition = 3;
        }if (radioIndex4.isChecked()){
            penSize = 20;
            radioPosition = 4;
        }if (radioIndex5.isChecked()){
            penSize = 30;
            radioPosition = 5;
        }
        radioFlag = true;
    }

    /**
     * Highlights the restored tool's container and sets controlType; only onCreate uses it. ZOOM1X
     * clears every highlight without adding one, and an unlisted constant returns before any
     * change, leaving controlType as it was.
     */
    private void selectTool(final ColouringBookView.ControlType controlType){
        switch (controlType){
            case FILL :
                resetToolBackgrounds();
                llFill.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.FILL.toString();
                break;
            case DOTDRAW:
                resetToolBackgrounds();
                llDotBrush.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.DOTDRAW.toString();
                break;
            case DRAW:
                resetToolBackgrounds();
                llPencil.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.DRAW.toString();
                break;
            case ERASE:
                resetToolBackgrounds();
                llEraser.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.ERASE.toString();
                break;
            case ZOOM1X:
                resetToolBackgrounds();
                this.controlType = ColouringBookView.ControlType.ZOOM1X.toString();
                break;
            case AIRBRUSH_MARKER:
                resetToolBackgrounds();
                llAm.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.AIRBRUSH_MARKER.toString();
                break;
            case AIRBRUSH_MARKER_2:
                resetToolBackgrounds();
                llAm2.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.AIRBRUSH_MARKER_2.toString();
                break;
            case WHITEBOARD_MARKER:
                resetToolBackgrounds();
                llWm.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.WHITEBOARD_MARKER.toString();
                break;
            case FOUNTAINPEN_MARKER:
                resetToolBackgrounds();
                llPm.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.FOUNTAINPEN_MARKER.toString();
                break;
            case FOUNTAINPEN_MARKER_2:
                resetToolBackgrounds();
                llPm2.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.FOUNTAINPEN_MARKER_2.toString();
                break;
            case FELTTIP_MARKER:
                resetToolBackgrounds();
                llFm.setBackgroundResource(R.drawable.selected);
                this.controlType = ColouringBookView.ControlType.FELTTIP_MARKER.toString();
                break;
            default: return;
        }
    }

    // Applies and closes right away only while the pen size has not been touched.
    private void applyIfChanged(){
        if (!changed) {
                saveAndApply();
                dismiss();
        }
    }

    /**
     * Persists the dialog state and notifies the listener. The radio check comes first so that a
     * checked radio, not the slider's last value, decides the saved size and the flag.
     */
    private void saveAndApply(){
        if (radioIndex1.isChecked() || radioIndex2.isChecked() || radioIndex3.isChecked() || radioIndex4.isChecked() || radioIndex5.isChecked() ){
            syncRadioSize();
            }

            prefsEditor.putString("ControlType",controlType);
            prefsEditor.putBoolean("RadioFlag",radioFlag);
            prefsEditor.putInt("RadioPosition", radioPosition);
            prefsEditor.putFloat("PenSize", getPenSize());
            prefsEditor.putBoolean("ZoomFlag",chkZoom.isChecked());
            // commit writes synchronously, so the values are stored before the listener is called.
            prefsEditor.commit();

            // valueOf turns the stored name back into the enum, and the width passed is the same
            // size that was just saved.
            listener.onPenChanged(getPenSize(), ColouringBookView.ControlType.valueOf(controlType));
    }

    /**
     * Clears every tool highlight to white, so that at most one is marked after it.
     */
    private void resetToolBackgrounds(){
        llEraser.setBackgroundColor(Color.WHITE);
        llFill.setBackgroundColor(Color.WHITE);
        llPencil.setBackgroundColor(Color.WHITE);
        llDotBrush.setBackgroundColor(Color.WHITE);
        llAm.setBackgroundColor(Color.WHITE);
        llAm2.setBackgroundColor(Color.WHITE);
        llWm.setBackgroundColor(Color.WHITE);
        llPm.setBackgroundColor(Color.WHITE);
        llPm2.setBackgroundColor(Color.WHITE);
        llFm.setBackgroundColor(Color.WHITE);


    }

    @Override
    public void onClick(View v) {
        Log.d(TAG,"onClick");
        switch(v.getId()){
            // OK always saves and closes, whatever changed says.
            case R.id.pe_btn_ok:
                saveAndApply();
                dismiss();
                break;
            // Cancel closes without saving; edits made since the last save live only in this
            // instance's fields, so the next onCreate shows the last saved state again.
            case R.id.pe_btn_cancel:
                dismiss();
                break;
            case R.id.pe_IvEraser:
                Log.d(TAG,"onClick pe_IvEraser");
                resetToolBackgrounds();
                llEraser.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.ERASE.toString();
                // With no size edit this saves and closes at once; after an edit only the
                // highlight and controlType change, and OK saves them.
                applyIfChanged();
                break;
            case R.id.pe_IvFill:
                resetToolBackgrounds();
                llFill.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.FILL.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvPencil:
                resetToolBackgrounds();
                llPencil.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.DRAW.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvDotBrush:
                resetToolBackgrounds();
                llDotBrush.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.DOTDRAW.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvAm:
                resetToolBackgrounds();
                llAm.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.AIRBRUSH_MARKER.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvAm2:
                resetToolBackgrounds();
                llAm2.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.AIRBRUSH_MARKER_2.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvWm:
                resetToolBackgrounds();
                llWm.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.WHITEBOARD_MARKER.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvPm:
                resetToolBackgrounds();
                llPm.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.FOUNTAINPEN_MARKER.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvPm2:
                resetToolBackgrounds();
                llPm2.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.FOUNTAINPEN_MARKER_2.toString();
                applyIfChanged();
                break;
            case R.id.pe_IvFm:
                resetToolBackgrounds();
                llFm.setBackgroundResource(R.drawable.selected);
                controlType = ColouringBookView.ControlType.FELTTIP_MARKER.toString();
                applyIfChanged();
                break;
            default: return;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate(_)");
        // The dialog's own context is used from here on for preferences and resources.
        context = this.getContext();
        prefs = context.getSharedPreferences("PenEditorDialogSharePref", prefsMode);
        prefsEditor = prefs.edit();
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pen_editor);
        // Copies the current window attributes and changes only width and height, so the window
        // wraps its content; the transparent drawable removes the default dialog background.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        llEraser = findViewById(R.id.pe_LlEraser);
        llFill = findViewById(R.id.pe_LlFill);
        llPencil = findViewById(R.id.pe_LlPencil);
        llDotBrush = findViewById(R.id.pe_LlDotBrush);
        llAm = findViewById(R.id.pe_LlAm);
        // The Am, Am2 and Pm2 tools are hidden with INVISIBLE, which keeps their space in the
        // layout, while their image views still get click listeners below.
        llAm.setVisibility(View.INVISIBLE);
        llAm2 = findViewById(R.id.pe_LlAm2);
        llAm2.setVisibility(View.INVISIBLE);
        llWm = findViewById(R.id.pe_LlWm);
        llPm = findViewById(R.id.pe_LlPm);
        llPm2 = findViewById(R.id.pe_LlPm2);
        llPm2.setVisibility(View.INVISIBLE);
        llFm = findViewById(R.id.pe_LlFm);

        ivEraser = findViewById(R.id.pe_IvEraser);
        ivFill = findViewById(R.id.pe_IvFill);
        ivPencil = findViewById(R.id.pe_IvPencil);
        ivDotBrush = findViewById(R.id.pe_IvDotBrush);
        ivAm = findViewById(R.id.pe_IvAm);
        ivAm2= findViewById(R.id.pe_IvAm2);
        ivWm = findViewById(R.id.pe_IvWm);
        ivPm = findViewById(R.id.pe_IvPm);
        ivPm2 = findViewById(R.id.pe_IvPm2);
        ivFm = findViewById(R.id.pe_IvFm);

        rgPenSize = findViewById(R.id.pe_radioPenSize);

        radioIndex1 = findViewById(R.id.pe_radioSize_1);
        radioIndex2 = findViewById(R.id.pe_radioSize_2);
        radioIndex3 = findViewById(R.id.pe_radioSize_3);
        radioIndex4 = findViewById(R.id.pe_radioSize_4);
        radioIndex5 = findViewById(R.id.pe_radioSize_5);
        btnCancel = findViewById(R.id.pe_btn_cancel);
        btnOk = findViewById(R.id.pe_btn_ok);
        tvPenSize = findViewById(R.id.pe_tv_pensize);
        chkZoom = findViewById(R.id.pe_ChkZoomSelect);

        radioIndex1.setOnClickListener(new RadioSizeListener());
        radioIndex2.setOnClickListener(new RadioSizeListener());
        radioIndex3.setOnClickListener(new RadioSizeListener());
        radioIndex4.setOnClickListener(new RadioSizeListener());
        radioIndex5.setOnClickListener(new RadioSizeListener());

        Log.d(TAG,"PEN_SIZE : "+prefs.getFloat("PenSize",0));
        Log.d(TAG,"CONTROL_TYPE : "+prefs.getString("ControlType",""));
        sbPenSize = findViewById(R.id.pe_SeekBar);

        // An empty name means nothing was saved yet, so FILL is shown; any other value must be an
        // exact ControlType name, or valueOf throws IllegalArgumentException.
        String savedTool =prefs.getString("ControlType","");
        ColouringBookView.ControlType currentTool = TextUtils.isEmpty(savedTool)?ColouringBookView.ControlType.FILL:
                ColouringBookView.ControlType.valueOf(savedTool);
        selectTool(currentTool);

        chkZoom.setChecked(prefs.getBoolean("ZoomFlag",false));

        // A saved radio size checks that radio and hides the knob without moving the slider;
        // otherwise the slider is placed from the saved size.
        if(prefs.getBoolean("RadioFlag", false)){

            switch (prefs.getInt("RadioPosition",0)){
                case 1:
                    radioIndex1.setChecked(true);
                    break;
                case 2:
                    radioIndex2.setChecked(true);
                    break;
                case 3:
                    radioIndex3.setChecked(true);
                    break;
                case 4:
                    radioIndex4.setChecked(true);
                    break;
                case 5:
                    radioIndex5.setChecked(true);
                    break;
                default: break;
            }
            sbPenSize.setThumb(null);
        }else{
            // A saved 2.5 gives progress 25.
            sbPenSize.setProgress((int)(prefs.getFloat("PenSize",0) *10));
            }

        // penSize takes the saved size whichever branch ran, or 0 if none was saved; a checked
        // radio still overrides it when saveAndApply runs.
        setPenSize(prefs.getFloat("PenSize",0));

        tvPenSize.setText(String.valueOf(prefs.getFloat("PenSize",0)));

        // Attached only after the progress is restored above, so that setProgress does not mark
        // the dialog changed or uncheck the restored radio.
        sbPenSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brings back the knob that a radio choice hid.
                sbPenSize.setThumb(getContext().getResources().getDrawable(R.drawable.bar));
                changed = true;
                // Progress is clamped to 2..300 and divided by 10, so sizes run from 0.2 to 30.0:
                // progress 1 gives 0.2, 150 gives 15.0 and 400 gives 30.0.
                int clamped = progress > 300?300:progress < 2 ? 2: progress;
                float penSize = (float) (clamped/10.000);

                // A slider move overrides any radio, so the radios are unchecked and the flag
                // cleared. Otherwise saveAndApply, or the next visit, would replace this value with
                // the radio size.
                if (radioIndex1.isChecked() || radioIndex2.isChecked() || radioIndex3.isChecked() || radioIndex4.isChecked() || radioIndex5.isChecked() ){
                    uncheckAllSizes();
                    }
                radioFlag = false;
                Log.d(TAG,"Seek Bar Value : "+ penSize);
                setPenSize(penSize);
                tvPenSize.setText(String.valueOf(getPenSize()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        ivAm.setOnClickListener(this);
        ivAm2.setOnClickListener(this);
        ivDotBrush.setOnClickListener(this);
        ivEraser.setOnClickListener(this);
        ivFill.setOnClickListener(this);
        ivFm.setOnClickListener(this);
        ivPencil.setOnClickListener(this);
        ivPm.setOnClickListener(this);
        ivPm2.setOnClickListener(this);
        ivWm.setOnClickListener(this);

    }
}
