// Stand-in for Google Play services' Api.ApiOptions (the options a GoogleApi is created with).
package f2;

public class b_2 {
}
