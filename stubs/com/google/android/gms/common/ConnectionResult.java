// Stand-in for Google Play services' ConnectionResult, which no registry here serves:
// the type that a failed connection reports.
package com.google.android.gms.common;

public class ConnectionResult {
}
