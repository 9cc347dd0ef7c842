/*
 * Widget provider that differs from its base only by returning the widget_light layout.
 */
package com.dravora.cwt.widgets;

import com.dravora.cwt.R;
import com.dravora.cwt.base.BaseWidgetProvider;

public class WidgetLight extends BaseWidgetProvider 
{
	@Override
	public int getLayoutId() 
	{
		return R.layout.widget_light;
	}
}
