// Stand-in for com.anupcowkur:reservoir (no registry serves it): the answer of Reservoir.putAsync.
package com.anupcowkur.reservoir;

public interface ReservoirPutCallback {
    void onSuccess();

    void onFailure(Exception e);
}
