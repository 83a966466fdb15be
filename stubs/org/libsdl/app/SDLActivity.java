// Stand-in for SDL's Java activity, which no registry serves: a plain Activity that loads no
// native library, so RA2Activity runs without the engine.
package org.libsdl.app;

public class SDLActivity extends android.app.Activity {
}
