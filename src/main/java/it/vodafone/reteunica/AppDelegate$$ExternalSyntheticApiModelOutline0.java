/*
 * Declares an empty final class with no fields or methods.
 */
package it.vodafone.reteunica;

public final /* synthetic */ class AppDelegate$$ExternalSyntheticApiModelOutline0 {
}
