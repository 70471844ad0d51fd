/*
 * Empty marker interface that declares no methods, so implementations are known only by this type.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Facebook {
}
