/*
 * Keeps a number as a persisted string and edits it through a NumberPicker dialog.
 * onSetInitialValue loads lastValue, onCreateDialogView builds the picker, onBindDialogView
 * applies the range and current value, and onDialogClosed reads the choice back and persists it
 * once the change listener accepts it. The min, max and interval setters only take effect if
 * called before the dialog is bound.
 */
package com.fenvitra.tipsupport.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.fenvitra.tipsupport.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A preference type that allows a user to choose a number
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NumberPickerPreference
       extends DialogPreference {
  NumberPicker picker;
  Integer mMinValue, mMaxValue;
  Integer mInterval;
  int lastValue = 0;

  public NumberPickerPreference(Context ctxt) {
    this(ctxt, null);
  }

  public NumberPickerPreference(Context ctxt, AttributeSet attrs) { this(ctxt, attrs, 0); }

  public NumberPickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
    super(ctxt, attrs, defStyle);

    setPositiveButtonText(getContext().getString(R.string.set));
    setNegativeButtonText(getContext().getString(R.string.cancel));
  }

  public void setMinValue(int val) {
    mMinValue = val;
  }
  public void setMaxValue(int val) {
    mMaxValue = val;
  }
  public void setInterval(int val) {
    mInterval = val;
  }

  /**
   * Unboxes all three bounds, so it is only called once each is set. Values below the interval are
   * listed one by one, then steps of the interval up to max; min 0, max 60, interval 15 gives 0 to
   * 14, then 15, 30, 45, 60.
   */
  String[] getValues() {
    ArrayList<String> values = new ArrayList<String>();
    int i = mMinValue;
    for( ; i<mInterval; i++) {
      values.add(Integer.toString(i));
    }
    for( ; i<=mMaxValue; i+=mInterval) {
      values.add(Integer.toString(i));
    }
    String[] value = new String[values.size()];
    int pos = 0;
    for(String val : values) {
      value[pos++] = val;
    }
    return value;
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);

    if (mMinValue != null) {
      picker.setMinValue(mMinValue);
    }
    if (mMaxValue != null) {
      picker.setMaxValue(mMaxValue);
    }
    // set the value only once the range is known, otherwise it gets clamped
    picker.setValue(lastValue);
    if ((mInterval != null) && (mMinValue != null) && (mMaxValue != null)) {
      // NumberPicker expects a displayed-values array sized to max-min+1 entries, so with an
      // interval the picker's positions are the indexes of the shown values.
      String[] values = getValues();
      picker.setMinValue(0);
      picker.setMaxValue(values.length - 1);
      picker.setDisplayedValues(values);
      // If lastValue is not among the shown values, indexOf gives -1 and the picker falls back to
      // the first entry.
      picker.setValue(Math.max(0, Arrays.asList(values).indexOf(Integer.toString(lastValue))));
    }
  }

  @Override
  protected View onCreateDialogView() {
    picker = new NumberPicker(getContext());

    return(picker);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      String[] shown = picker.getDisplayedValues();
      // With displayed values the picker value is an index, so it is mapped back to its number;
      // index 2 of 0, 15, 30 stores 30.
      lastValue = shown != null ? Integer.parseInt(shown[picker.getValue()]) : picker.getValue();
      String time = String.valueOf(lastValue);

      if (callChangeListener(time)) {
        persistString(time);
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return(a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) {
    String time = null;

    // When restoring with no default, an unset preference reads as "0"; a persisted string that is
    // not an integer makes parseInt throw.
    if (restore) {
      if (defaultValue == null) {
        time = getPersistedString("0");
      }
      else {
        time = getPersistedString(defaultValue.toString());
      }
    }
    else {
      time = defaultValue.toString();
    }
    lastValue = Integer.parseInt(time);
  }
}
