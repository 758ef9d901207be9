// Stand-in for the host framework's PasswordProviderInterface.
package com.adventnet.persistence;

public interface PasswordProviderInterface {
    String getPassword(Object context);
}
