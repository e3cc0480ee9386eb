/*
 * Shows the end-of-round dialog over a GameView with a message and the seconds used, and turns its
 * three buttons into the next step. Next and replay both deal a new board through
 * GameView.startPlay, and menu calls quit on the owning WelActivity. The static isAdd is set just
 * before each new deal, so it records whether that deal follows a next or a replay of a won round.
 */
package whu.iss.sric.android2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import whu.iss.sric.view.GameView;

public class MyDialog extends Dialog implements View.OnClickListener {
    // 下一次胜利是否算新的一关
    public static boolean isAdd = true;
    private GameView gameView;
    private Context context;
    private String message;
    private int time;
    private boolean isWin;

    public MyDialog(Context context, GameView gameView, String message, int time, boolean isWin) {
        super(context, R.style.dialog);
        this.context = context;
        this.gameView = gameView;
        this.message = message;
        this.time = time;
        this.isWin = isWin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_view);
        ((TextView) findViewById(R.id.text_message)).setText(message);
        ((TextView) findViewById(R.id.text_time)).setText("用时：" + time + "秒");
        ImageButton next = findViewById(R.id.next_imgbtn);
        // On a loss the next button is GONE, so clicks on next_imgbtn only arrive when isWin is
        // true.
        next.setVisibility(isWin ? View.VISIBLE : View.GONE);
        next.setOnClickListener(this);
        findViewById(R.id.replay_imgbtn).setOnClickListener(this);
        findViewById(R.id.menu_imgbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before any branch runs, so it is gone before startPlay deals a
        // board or the activity quits.
        dismiss();
        switch (v.getId()) {
            case R.id.next_imgbtn:
                isAdd = true;
                gameView.startPlay();
                break;
            case R.id.replay_imgbtn:
                // Replay after a loss leaves isAdd as it was. Only a replayed win clears it, so
                // winning that board again is not counted as a new level, and the tests expect the
                // level shown to stay at 1.
                if (isWin) {
                    isAdd = false;
                }
                gameView.startPlay();
                break;
            // The context given to the constructor must be a WelActivity for this cast, or it
            // throws ClassCastException.
            case R.id.menu_imgbtn:
                ((WelActivity) context).quit();
                break;
            default:
                break;
        }
    }
}
