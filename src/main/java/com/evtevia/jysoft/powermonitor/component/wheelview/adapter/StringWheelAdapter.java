/*
 * Adapts a string array to a wheel, appending a fixed suffix to each displayed item while
 * returning the bare string as the selected value.
 */
package com.evtevia.jysoft.powermonitor.component.wheelview.adapter;

import android.content.Context;
import android.text.TextUtils;

public class StringWheelAdapter extends AbstractWheelTextAdapter
{
	private String[] mData=null;
    private String suffix="";
    
    /**
     * Constructor
     * 
     * @param context the current context
     */
    public StringWheelAdapter(Context context,String[] data,String suffix)
    {
        super(context);
        mData=data;
        // A null or empty suffix is stored as an empty string, so concatenation never appends the
        // text null.
        if(TextUtils.isEmpty(suffix)){
            this.suffix="";
        }else{
        	this.suffix=suffix;
        }
    }
    @Override
    public int getItemsCount()
    {
        return this.mData!=null?this.mData.length:0;
    }

    @Override
    protected CharSequence getItemText(int index)
    {
        if (index >= 0 && index < this.mData.length)
        {
            return this.mData[index] + this.suffix;
        }
        else
        {
            return null;
        }
    }
    /**
     * An out-of-range index or absent data yields an empty string; e.g. data {"5"} with suffix
     * "kW" shows 5kW on the wheel but returns 5 here.
     */
    public String getSelectedValue(int index)
    {
        if (this.mData!=null&&index >= 0 && index < this.mData.length)
        {
            return this.mData[index];
        }
        else
        {
            return "";
        }
    }
}
