/*
 * Carries no data; receivers can only react to its type.
 */
package cn.cydalin.whatsstatus.beans;

public class WhatsStatusWaWbChangeEvent {
}
