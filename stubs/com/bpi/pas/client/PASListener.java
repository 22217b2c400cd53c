/*
 * Stand-in for the outside licence/activation client's listener type, which can't be had here.
 * Only what the game refers to; nothing calls it.
 */
package com.bpi.pas.client;

public interface PASListener {
}
