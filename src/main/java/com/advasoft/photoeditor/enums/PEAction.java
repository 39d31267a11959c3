/*
 * Names the action ids 1 and 2, and getId returns the number.
 */
package com.advasoft.photoeditor.enums;

public enum PEAction
{
    KGetInterfaceParameter(1),
    KGetMaxTapSize(2);

    private final int m_id;

    PEAction(int aId) {
        m_id = aId;
    }

    public int getId() {
        return m_id;
    }
}
