// Stand-in for the Google User Messaging Platform SDK (UMP): the error type of the failure and
// dismiss listeners. The stand-in never fails, so it never creates one (dismissal passes null).
package com.google.android.ump;

public class FormError {
}
