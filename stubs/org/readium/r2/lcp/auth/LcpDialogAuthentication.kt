// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; asks the user for an LCP passphrase (no LCP library here, so it never gets asked).
package org.readium.r2.lcp.auth

/** Provides LCP passphrases. */
public interface LcpAuthenticating

/** Passphrase prompt shown as a dialog; unused while LCP is absent. */
public class LcpDialogAuthentication : LcpAuthenticating
