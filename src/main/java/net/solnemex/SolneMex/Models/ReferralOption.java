package net.solnemex.SolneMex.Models;

/**
 * A way the user may have heard of the app.
 */
public class ReferralOption {

    private int id;

    private String name;

    public ReferralOption() {
    }
}
