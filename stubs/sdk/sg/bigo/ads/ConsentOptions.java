// Stand-in for the Bigo Ads SDK: the consent kinds.
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR
}
