/*
 * Looks up attributes either in a context's theme or in a derived theme built by obtainTheme,
 * returning colours as ARGB ints and styles as resource ids. getTextColor and getIconTint read
 * from such a Theme object rather than from a context.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes out of the current theme's attributes.
 */
public final class ThemeUtil
{
	private ThemeUtil()
	{
	}

	/** The colour the attribute names in the context's theme; 0 when it is unset. */
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is true, so chained attribute references are followed to the final value;
		// false means the theme lacks the attribute.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// A value typed below the colour types that still carries a resource id, such as a colour
		// state list file, is loaded by id, and getColor then returns its default colour.
		if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT)
			return context.getResources().getColor(value.resourceId, context.getTheme());
		// Inline colours carry their ARGB value in data.
		return value.data;
	}

	/** The theme (style) resource the attribute points to; 0 when it is unset. */
	public static int resolveThemeId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// A style can't be resolved any further, so it stays a reference whose data is its id.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	/**
	 * Copies the context's theme first, so attributes the style leaves unset keep the context's
	 * values; force set to true lets the style override attributes that are already set.
	 */
	public static Resources.Theme obtainTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** The theme's secondary text colour, which dims icons of modes that are off; or the fallback. */
	public static int getIconTint(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback)
	{
		// A one-element array, so the wanted value sits at index 0.
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			return a.getColor(0, fallback);
		}
		finally
		{
			// Recycled in finally so the TypedArray goes back to the pool even when getColor
			// throws.
			a.recycle();
		}
	}
}
