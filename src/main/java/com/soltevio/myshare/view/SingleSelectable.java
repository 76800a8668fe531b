package com.soltevio.myshare.view;

/**
 * Changing single-select state and processed selected items interface.
 * */
public interface SingleSelectable<T> {
	/**
	 * Modify item of selected state.
	 * */
	void changeItemState(int position);

	/**
	 * Returns selected item.
	 * */
	T getSelectItem();
}
