// Stand-in for Create Numismatics' BankAccount: one account's balance in spurs.
package dev.ithundxr.createnumismatics.content.backend;

public class BankAccount {
    private int balance;

    public int getBalance() { return balance; }

    /** Takes amount if the balance covers it; false and nothing taken otherwise. */
    public boolean deduct(int amount) {
        if (amount > balance) return false;
        balance -= amount;
        return true;
    }

    public void deposit(int amount) { balance += amount; }
}
