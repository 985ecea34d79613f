// Stand-in for FirebaseInstallationsApi: gives the installation ID.
package e4;

public interface e_2 {
    String a();
}
