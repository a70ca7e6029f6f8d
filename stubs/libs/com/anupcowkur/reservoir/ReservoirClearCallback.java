// Stand-in for com.anupcowkur:reservoir (no registry serves it): the answer of Reservoir.clearAsync.
package com.anupcowkur.reservoir;

public interface ReservoirClearCallback {
    void onSuccess();

    void onFailure(Exception e);
}
