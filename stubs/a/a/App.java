// Stand-in for an app SDK that the project does not hold: its lifecycle hooks, which do nothing here.
package a.a;

public class App
{
    public static void onResume() { }

    public static void onPause() { }
}
