package com.soltevio.myshare.view;

import java.util.List;

/**
 * Changing multi-select state and processed selected items interface.
 * */
public interface MultiSelectable<T> {
	/**
	 * Modify items of selected state.
	 * */
	void changeItemState(int position);

	/**
	 * Returns selected items.
	 * */
	List<T> getSelectItems();

}
