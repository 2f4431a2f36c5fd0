package com.dorlaria.chat.interfaces;

/**
 * The receiver of a typed search's results, handed to its ISearchTypeDetail (the project's code calls no method
 * of it; a search type's class defines what it tells).
 */
public interface ISearchDataListener {
}
