/*
 * Keeps a list of recordings, a case-insensitive text-filtered view of it, and a selection limited
 * to that view. It also keeps a running count of selected flagged recordings. setItems and
 * setFilterText rebuild the filtered list and drop selected items that no longer match. Every
 * selection method updates the flagged count alongside the selection, so hasSelectedFlagged only
 * compares a number.
 */
package com.zentavan.callrecordercore;

import java.util.ArrayList;
import java.util.List;

public class RecordingFilter
{
	private ArrayList<Recording> items = new ArrayList<>();
	private ArrayList<Recording> filteredItems = new ArrayList<>();
	private ArrayList<Recording> selectedItems = new ArrayList<>();
	private String filterText = "";
	/**
	 * Number of flagged recordings in selectedItems, kept in step with every change to the
	 * selection.
	 */
	private int selectedFlaggedCount;

	public void setItems(ArrayList<Recording> items)
	{
		this.items = items;
		applyFilter();
	}

	/**
	 * Returns true only when the text differs from the current filter, so callers can skip a
	 * refresh. Empty text matches every item.
	 */
	public boolean setFilterText(CharSequence text)
	{
		String filterText = text.toString();
		boolean result = false;

		if (!this.filterText.equals(filterText))
		{
			this.filterText = filterText;
			applyFilter();
			result = true;
		}

		return result;
	}

	/**
	 * An item stays selected only if it was selected before and still matches. For example, with A
	 * and B selected, a filter that matches only A keeps A selected; B is dropped and does not
	 * come back when the filter is cleared.
	 */
	private void applyFilter()
	{
		ArrayList<Recording> oldSelectedRecordings = selectedItems;
		selectedItems = new ArrayList<>();
		selectedFlaggedCount = 0;
		ArrayList<Recording> filteredRecordings = new ArrayList<>();

		for (Recording item : items)
		{
			// Phone number, contact name and comment are matched as lowercase substrings, so "ann"
			// matches "Anna".
			if
			(
				item.getPhoneNumber().toLowerCase().contains(filterText.toLowerCase())
				|| item.getContactName().toLowerCase().contains(filterText.toLowerCase())
				|| item.getComment().toLowerCase().contains(filterText.toLowerCase())
			)
			{
				filteredRecordings.add(item);

				if (oldSelectedRecordings.contains(item))
				{
					selectedItems.add(item);

					if (item.isFlagged())
					{
						selectedFlaggedCount++;
					}
				}
			}
		}

		filteredItems = filteredRecordings;
	}

	public int getFilteredCount()
	{
		return filteredItems.size();
	}

	public Recording getFilteredItem(int index)
	{
		return filteredItems.get(index);
	}

	public List<Recording> getFilteredItems()
	{
		return filteredItems;
	}

	public void toggleSelected(Recording item)
	{
		if (selectedItems.contains(item))
		{
			selectedItems.remove(item);

			if (item.isFlagged())
			{
				selectedFlaggedCount--;
			}
		}
		else
		{
			selectedItems.add(item);

			if (item.isFlagged())
			{
				selectedFlaggedCount++;
			}
		}
	}

	public boolean isSelected(Recording item)
	{
		return selectedItems.contains(item);
	}

	/**
	 * Replaces any earlier selection with exactly the currently filtered items.
	 */
	public void selectAll()
	{
		selectedItems.clear();
		selectedFlaggedCount = 0;
		selectedItems.addAll(filteredItems);

		for (Recording item : filteredItems)
		{
			if (item.isFlagged())
			{
				selectedFlaggedCount++;
			}
		}
	}

	public void clearSelection()
	{
		selectedItems.clear();
		selectedFlaggedCount = 0;
	}

	public boolean isSelectedAt(int index)
	{
		Recording item = filteredItems.get(index);
		return item == null || selectedItems.contains(item);
	}

	public void setSelectedAt(int index, boolean value)
	{
		Recording item = filteredItems.get(index);

		if (value && !isSelectedAt(index))
		{
			selectedItems.add(item);

			if (item.isFlagged())
			{
				selectedFlaggedCount++;
			}
		}
		else if (!value && isSelectedAt(index))
		{
			selectedItems.remove(item);

			if (item.isFlagged())
			{
				selectedFlaggedCount--;
			}
		}
	}

	public int getSelectedCount()
	{
		return selectedItems.size();
	}

	public List<Recording> getSelectedItems()
	{
		// Returns a copy, so a caller can change the list without changing the selection.
		return new ArrayList<>(selectedItems);
	}

	public boolean hasSelectedFlagged()
	{
		return selectedFlaggedCount > 0;
	}
}
