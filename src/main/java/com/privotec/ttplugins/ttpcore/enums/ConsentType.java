package com.privotec.ttplugins.ttpcore.enums;

/** The user's consent to personalized ads: PA given, NPA refused, UA under age, NE not needed. */
public enum ConsentType {
    PA,
    NPA,
    UA,
    NE,
    UNKNOWN
}
