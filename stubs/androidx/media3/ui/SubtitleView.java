// Stand-in for Media3 (not served here), no player engine: a view that shows the texts of the current subtitle cues.
package androidx.media3.ui;

import android.content.Context;
import android.widget.TextView;
import androidx.media3.common.text.Cue;
import java.util.List;

public class SubtitleView extends TextView {
    public SubtitleView(Context context) {
        super(context);
    }

    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text == null) continue;
            if (text.length() > 0) text.append('\n');
            text.append(cue.text);
        }
        setText(text);
    }
}
