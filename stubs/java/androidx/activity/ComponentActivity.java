// Stand-in for androidx.activity's ComponentActivity: the activity result API over startActivityForResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class ComponentActivity extends Activity {

    /** Request codes of registered launchers start here, away from the app's own codes. */
    private static final int FIRST_REQUEST_CODE = 0xA000;

    private final Map<Integer, BiConsumer<Integer, Intent>> mResultHandlers = new HashMap<>();

    /**
     * Each registration gets a request code of its own; a result with that code goes through the
     * contract to the callback.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + mResultHandlers.size();
        mResultHandlers.put(requestCode,
                (resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BiConsumer<Integer, Intent> handler = mResultHandlers.get(requestCode);
        if (handler != null) {
            handler.accept(resultCode, data);
        }
    }
}
