/*
 * Holds the one market chosen app-wide, which is GOOGLE unless set changes it.
 */
package com.advasoft.photoeditor.commerce;

public class Market
{
    private static EMarkets m_market = EMarkets.GOOGLE;

    public static void set(EMarkets aMarket) {
        m_market = aMarket;
    }

    public static EMarkets get() {
        return m_market;
    }
}
