// Stand-in for Lightman's Currency MoneyValue: an amount of money of some kind.
package io.github.lightman314.lightmanscurrency.api.money.value;

public abstract class MoneyValue {
    /** The amount in the smallest unit of its kind. */
    public abstract long getCoreValue();

    /** The amount as players read it. */
    public abstract String getString();
}
