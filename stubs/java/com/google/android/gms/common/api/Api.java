// Stand-in for Google Play services: a service API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Empty and not generic, unlike Play services' Api<O>.
 */
public class Api {
}
