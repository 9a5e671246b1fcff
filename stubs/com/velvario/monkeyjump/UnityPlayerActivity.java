// Stand-in for Unity's generated activity: a plain Activity.
package com.velvario.monkeyjump;

public class UnityPlayerActivity extends android.app.Activity {
}
