package com.advasoft.photoeditor.commerce;

public enum EMarkets
{
    GOOGLE("market://details?id=");

    private final String m_page_prefix;

    EMarkets(String aPagePrefix) {
        m_page_prefix = aPagePrefix;
    }

    public String getAppPage(String aPackageName) {
        return m_page_prefix + aPackageName;
    }
}
