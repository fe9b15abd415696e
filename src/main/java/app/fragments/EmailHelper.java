/*
 * Shows a compose form addressed to one e-mail address and hands the subject and message to a mail
 * app. newInstance stores the address in the fragment arguments, and onCreateView reads it back
 * and shows it as the recipient. The send button builds a mailto SENDTO intent from the current
 * field texts and opens it through a chooser.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;

// E-mail compose screen for the contact address: subject and message go to the device's mail app.
public class EmailHelper extends Fragment {

    private static final String ARG_EMAIL = "email";

    /**
     * Use this factory instead of the constructor. The address travels in the arguments Bundle, so
     * it survives the system recreating the fragment, and requireArguments in onCreateView throws
     * if no arguments were set.
     */
    public static EmailHelper newInstance(String email) {
        EmailHelper fragment = new EmailHelper();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email, container, false);
        final String email = requireArguments().getString(ARG_EMAIL);
        final EditText subjectView = rootView.findViewById(R.id.email_subject_edittext);
        final EditText messageView = rootView.findViewById(R.id.email_message_edittext);
        ((TextView) rootView.findViewById(R.id.email_to_textview)).setText(email);
        rootView.findViewById(R.id.email_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field texts are read when the button is clicked, not when the view is built,
                // so later edits are sent. ACTION_SENDTO with a mailto URI narrows the choice to
                // apps that handle that scheme.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                intent.putExtra(Intent.EXTRA_SUBJECT, subjectView.getText().toString());
                intent.putExtra(Intent.EXTRA_TEXT, messageView.getText().toString());
                // If starting the chooser throws ActivityNotFoundException, a short toast is shown
                // and the exception does not propagate.
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_title)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.email_no_app_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
