/*
 * Names the two consent provider kinds, UMP and TTP.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentProviderType {
    UMP,
    TTP
}
