/**
 * RideGame's constructor creates one and drops it at once. Nothing is read from it, so it holds
 * nothing and preloads nothing: the splash image itself is shown by MainScreen (state 23).
 */
public final class SplashScreen
{
}
