package com.symevan;

/// <summary>
/// Represents a text item
/// </summary>
public class NamedItem implements Comparable<Object> {
	/// <summary>
	/// The text
	/// </summary>
	private String text;
	
	/// <summary>
	/// Compares to.
	/// </summary>
	/// <param name="another">The another.</param>
	/// <returns>System.Int32.</returns>
	@Override
	public int compareTo(Object another) {
		// A non-NamedItem argument throws ClassCastException.
		NamedItem item = (NamedItem) another;
		// Always returns 0, so all items compare equal whatever their text.
		return 0;
	}

	/// <summary>
	/// Gets the text.
	/// </summary>
	/// <param name="namedItem">The named item.</param>
	/// <returns>System.String.</returns>
	public static String getText(NamedItem namedItem) {
		return namedItem.text;
	}

	/// <summary>
	/// Sets the text.
	/// </summary>
	/// <param name="namedItem">The named item.</param>
	/// <param name="text">The text.</param>
	public static void setText(NamedItem namedItem, String text) {
		namedItem.text = text;
	}

	/// <summary>
	/// Returns a <see cref="System.String"/> that represents this instance.
	/// </summary>
	/// <returns>A <see cref="System.String"/> that represents this instance.</returns>
	@Override
	public String toString() {
		// Returns null if no text was ever set.
		return text;
	}
}
