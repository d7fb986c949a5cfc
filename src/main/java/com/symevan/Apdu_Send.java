/*
 * Gives com.symevan its own name for the emv card command, adding no members.
 */
package com.symevan;

public class Apdu_Send extends com.symevan.emv.Apdu_Send {
}
