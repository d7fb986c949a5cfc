/*
 * Gives com.symevan its own name for the emv card answer, adding no members.
 */
package com.symevan;

public class Apdu_Resp extends com.symevan.emv.Apdu_Resp {
}
