package com.dorlaria.adapter;

/**
 * The header part that a HeaderAdapter hands out (getHeader). No caller reads any member of it yet.
 */
public class HeaderWrapper {
}
