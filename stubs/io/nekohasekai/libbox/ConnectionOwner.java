// Stand-in for libbox's ConnectionOwner: the app that owns a connection, as the platform finds it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    public int userId;
    public String userName;
    public StringIterator androidPackageNames;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAndroidPackageNames(StringIterator androidPackageNames) {
        this.androidPackageNames = androidPackageNames;
    }
}
