/*
 * Builds an HTML FAQ page from string resources and shows it in a WebView. Each question and
 * answer pair is formatted with faq_item, and the joined items go with the title into the faq_body
 * format. Up navigates to MoreActivity.
 */
package com.fenvitra.callsnap.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.tipsupport.common.NavigationUtil;

public class FAQActivity extends Activity {

    /**
     * Paired by index with sAnswers; both hold eight ids and must keep equal lengths.
     */
    static final int[] sQuestions = { R.string.faq_q1, R.string.faq_q2, R.string.faq_q3, R.string.faq_q4,
            R.string.faq_q5, R.string.faq_q6, R.string.faq_q7, R.string.faq_q8 };
    static final int[] sAnswers = { R.string.faq_a1, R.string.faq_a2, R.string.faq_a3, R.string.faq_a4, R.string.faq_a5,
            R.string.faq_a6, R.string.faq_a7, R.string.faq_a8 };
    MyApplication mApp;

    String getContents() {

        StringBuffer sbuf = new StringBuffer();

        sbuf.append(getContents(sQuestions, sAnswers));

        // get FAQ
        String title = getString(R.string.faq_title);
        String format_body = getString(R.string.faq_body, title, sbuf.toString());

        return format_body;
    }

    /**
     * The loop runs over questions.length, so an answers array shorter than questions throws
     * ArrayIndexOutOfBoundsException. With the eight pairs here it produces eight formatted items
     * in order.
     */
    String getContents(int[] questions, int[] answers) {

        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < questions.length; i++) {
            String question = getString(questions[i]);
            String answer = getString(answers[i]);
            String format_line = getString(R.string.faq_item, question, answer);
            sbuf.append(format_line);
        }
        return sbuf.toString();
    }

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (MyApplication) getApplicationContext();

        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.html);
        WebView webView = (WebView) findViewById(R.id.contents);
        String result = getContents();
        // The whole page is passed as a string with MIME type text/html; nothing is loaded from a
        // URL.
        webView.loadData(result, "text/html", null);

        setTitle(R.string.faq_title);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to MoreActivity, not to MainActivity as in AboutActivity.
            return NavigationUtil.navigateUp(this, MoreActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

}
