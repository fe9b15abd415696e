/*
 * Builds a contact screen from the application's AppState. Email, website, WhatsApp and Telegram
 * come from the station settings, while TikTok, Facebook, Twitter, YouTube and Instagram come from
 * the current podcast category. onCreateView copies these into fields, hides each row or button
 * whose value is null, the text null, or empty, and wires click listeners that read the fields at
 * click time. Most social buttons try the installed app with a package-scoped or app-scheme intent
 * and fall back to the host's openUrl through the RadioXdevelInterface callback. Tints use static
 * colours read from MainActivity.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import utils.HtmlUtils;
import contracts.RadioXdevelInterface;
import model.AppState;
import model.PodcastCategory;
import model.StationConfig;
import utils.PackageUtils;

public class ContactFragment extends Fragment {

    public static final String TAG = ContactFragment.class.getSimpleName();
    /**
     * Keys read into title and subtitle; newInstance adds no arguments, so both stay null for
     * instances it creates.
     */
    private static final String ARG_PARAM_TITLE = "param1";
    private static final String ARG_PARAM_SUBTITLE = "param2";
    private String title;
    private String subtitle;
    private RadioXdevelInterface callback;
    View rootView;
    /**
     * Filled in onCreateView; the anonymous listeners refer to these fields, so a click sees the
     * value as of the latest view creation.
     */
    String email;
    String whatsapp;
    String youtube;
    String instagram;
    String twitter;
    String facebook;
    String tiktok;
    String website;
    String telegram;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM_TITLE);
            subtitle = getArguments().getString(ARG_PARAM_SUBTITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // getAppState, getPodcastCategory and settings are dereferenced without checks, so an
        // AppState with both a podcast category and settings must exist before this view is built.
        AppState appState = RadioTelveniaApplication.getAppState();
        PodcastCategory podcastCategory = appState.getPodcastCategory();
        StationConfig stationConfig = appState.settings;
        website = stationConfig.website;
        email = stationConfig.email;
        whatsapp = stationConfig.whatsapp;
        telegram = stationConfig.telegram;
        // The social links come from the podcast category, unlike the four station values above.
        tiktok =  podcastCategory.getTiktok();
        facebook =  podcastCategory.getFacebook();
        twitter =  podcastCategory.getTwitter();
        youtube =  podcastCategory.getYoutube();
        instagram =  podcastCategory.getInstagram();

        LinearLayout emailLayout = rootView.findViewById(R.id.contact_mail_layout);
        LinearLayout websiteLayout = rootView.findViewById(R.id.contact_site_layout);
        LinearLayout whatsappLayout = rootView.findViewById(R.id.contact_whatsapp_layout);
        LinearLayout socialLayout = rootView.findViewById(R.id.contact_socials_layout);

        AppCompatImageView logoImageView = rootView.findViewById(R.id.contact_radio_logo_image_view);
        ImageView emailImageView = rootView.findViewById(R.id.contact_mail_image_view);
        TextView emailTextView = rootView.findViewById(R.id.contact_mail_text_view);
        ImageView websiteImageView = rootView.findViewById(R.id.contact_site_image_view);
        TextView websiteTextView = rootView.findViewById(R.id.contact_site_text_view);
        ImageView whatsappImageView = rootView.findViewById(R.id.contact_whatsapp_image_view);
        TextView whatsappTextView = rootView.findViewById(R.id.contact_whatsapp_text_view);
        AppCompatImageButton facebookImageButton = rootView.findViewById(R.id.contact_facebook_image_button);
        AppCompatImageButton telegramImageButton = rootView.findViewById(R.id.contact_telegram_image_button);
        AppCompatImageButton tiktokImageButton = rootView.findViewById(R.id.contact_tiktok_image_button);
        AppCompatImageButton twitterImageButton = rootView.findViewById(R.id.contact_twitter_image_button);
        AppCompatImageButton youtubeImageButton = rootView.findViewById(R.id.contact_youtube_image_button);
        AppCompatImageButton instagramImageButton = rootView.findViewById(R.id.contact_instagram_image_button);

        // Falls back to the app's default bitmap when no station logo is loaded.
        Bitmap radioLogo = appState.getLogo();
        if(radioLogo == null) {
            radioLogo = appState.getDefaultBitmap();
        }
        logoImageView.setImageBitmap(radioLogo);

        // The divider lines under the three contact rows take the tab text colour.
        rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.tabTextColor);

        // The literal text null counts as missing, as does the empty string; the same three-way
        // test guards each row and button below.
        if(email == null || email.equals("null") || email.equals("")) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailTextView.setText(email);
            // Text takes the tab text colour while the icon is tinted with the play bar colour;
            // SRC_IN keeps the icon's shape and replaces its colours.
            emailTextView.setTextColor(MainActivity.tabTextColor);
            emailImageView.setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_send_email");
                    // This reads the email shown in the row. callback
                    // is null after onDetach, hence the check before use.
                    String email = ContactFragment.this.email;
                    if(email != null && !email.equals("null")) {
                        if(callback != null) {
                            // Email is handled in-app by pushing an EmailHelper fragment through
                            // the host.
                            callback.addFragment(EmailHelper.newInstance(email), true);
                        }
                    }
                }
            });
        }

        if(website == null || website.equals("null") || website.equals("")) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            String link = website.replaceFirst("^(http[s]?://|http[s]?://)", "").replace("/","");
            websiteTextView.setText(link);
            websiteTextView.setTextColor(MainActivity.tabTextColor);
            websiteImageView.setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
            // The logo works as a second website link, but only when a website is configured;
            // otherwise this code gives it no listener.
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    String link = website;
                    if(link != null && !link.equals("null")) {
                        callback.openUrl(link);
                    }
                }
            });
            websiteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    String link = website;
                    if(link != null && !link.equals("null")) {
                        callback.openUrl(link);
                    }
                }
            });
        }

        // The WhatsApp row is also hidden in TV mode, whatever the number.
        if(whatsapp == null || whatsapp.equals("null") || whatsapp.equals("") || MainActivity.isTvMode()) {
            whatsappLayout.setVisibility(View.GONE);
        } else {
            whatsappTextView.setTextColor(MainActivity.tabTextColor);
            whatsappImageView.setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                  public void onClick(View view) {
                    // With the app installed, the stored number gets a + prepended in a WhatsApp
                    // send link, and CONTACTS_whatsapp is logged only on this branch. Without it,
                    // a toast is shown and the store page is opened through the market scheme; a
                    // missing store app is only logged.
                    if(PackageUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                        String num = whatsapp;
                        if(num != null && !num.equals("null")) {
                            RadioTelveniaApplication.logEvent("CONTACTS_whatsapp");
                            String uri = "https://api.whatsapp.com/send?phone=+" + num;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(i);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse("market://details?id=com.whatsapp");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            });
        }

        // A non-zero customColor swaps all six social buttons to alternate icons tinted with that
        // colour; at zero they keep the layout's icons.
        if(MainActivity.customColor != 0) {
            facebookImageButton.setImageResource(R.drawable.ic_contact_facebook);
            facebookImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
            telegramImageButton.setImageResource(R.drawable.ic_contact_telegram);
            telegramImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
            tiktokImageButton.setImageResource(R.drawable.ic_contact_tiktok);
            tiktokImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
            twitterImageButton.setImageResource(R.drawable.ic_contact_twitter);
            twitterImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
            youtubeImageButton.setImageResource(R.drawable.ic_contact_youtube_2);
            youtubeImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
            instagramImageButton.setImageResource(R.drawable.ic_contact_instagram_4);
            instagramImageButton.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
        }

        if(tiktok == null || tiktok.equals("null") || tiktok.equals("")) {
            tiktokImageButton.setVisibility(View.GONE);
        } else {
            tiktokImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
      public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_tiktok");
                    // The package-scoped intent opens the link in the TikTok app. If that app
                    // cannot handle it or is not installed, the same URL goes to the host's
                    // openUrl.
                    if(PackageUtils.isPackageInstalled(getContext(), "com.zhiliaoapp.musically")) {
                        Uri uri = Uri.parse(tiktok);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        likeIng.setPackage("com.zhiliaoapp.musically");
                        try {
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            callback.openUrl(tiktok);
                        }
                    } else {
                        callback.openUrl(tiktok);
                    }
                }
            });
        }

        if(facebook == null || facebook.equals("null") || facebook.equals("")) {
            facebookImageButton.setVisibility(View.GONE);
        } else {
            facebookImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_facebook");
                    // Passes both the link and the category's page id; openFacebook chooses
                    // between them.
                    openFacebook(facebook, podcastCategory.getFacebookPageId());
                }
            });
        }

        if(telegram == null || telegram.equals("null") || telegram.equals("")) {
            telegramImageButton.setVisibility(View.GONE);
        } else {

            telegramImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_telegram");
                    if (PackageUtils.isPackageInstalled(getContext(), "org.telegram.messenger")) {
                        try {
                            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + telegram));
                            telegramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(telegramIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        Toast.makeText(getContext(), "Telegram is not Installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if(twitter == null || twitter.equals("null") || twitter.equals("")) {
            twitterImageButton.setVisibility(View.GONE);
        } else {
            twitterImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_twitter");
                    String link = twitter;
                    String user = HtmlUtils.substringAfter(link, "twitter.com/");

                    if(PackageUtils.isPackageInstalled(getContext(), "com.twitter.android")) {
                        try {
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + user));
                            likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                            callback.openUrl(link);
                        }
                    } else {
                        callback.openUrl(link);
                    }
                }
            });
        }

        if(youtube == null || youtube.equals("null") || youtube.equals("")) {
            youtubeImageButton.setVisibility(View.GONE);
        } else {
            youtubeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_youtube");
                    String link = youtube;
                    // YouTube never tries an app intent; the link always goes to openUrl.
                    if (link != null && !link.equals("null")) {
                        callback.openUrl(link);
                    }
                }
            });
        }

        if(instagram == null || instagram.equals("null") || instagram.equals("")) {
            instagramImageButton.setVisibility(View.GONE);
        } else {
            instagramImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_instagram");
                    // Same app-then-browser pattern as TikTok, scoped to the Instagram package.
                    if(PackageUtils.isPackageInstalled(getContext(), "com.instagram.android")) {
                        Uri uri = Uri.parse(instagram);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        likeIng.setPackage("com.instagram.android");
                        try {
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            callback.openUrl(instagram);
                        }
                    } else {
                        callback.openUrl(instagram);
                    }
                }
            });
        }

        // INVISIBLE rather than GONE keeps the social area's space in the layout. The test covers
        // facebook, tiktok, twitter, youtube and instagram; telegram does not affect it.
        if((facebook == null || facebook.equals("null") || facebook.equals(""))
             && (tiktok == null || tiktok.equals("null") || tiktok.equals(""))
             && (twitter == null || twitter.equals("null") || twitter.equals(""))
                && (youtube == null || youtube.equals("null") || youtube.equals(""))
                  && (instagram == null || instagram.equals("null") || instagram.equals(""))) {
            socialLayout.setVisibility(View.INVISIBLE);
        } else {
            // Reached only when some social link exists, so the follow label is coloured only
            // then.
            AppCompatTextView followTextView = rootView.findViewById(R.id.contact_follow_text_view);
            followTextView.setTextColor(MainActivity.tabTextColor);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, including returns from the apps and pages these buttons open.
        RadioTelveniaApplication.logEvent("CONTACTS_display");
    }

    public void openFacebook(String link, String id) {
        try {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
            if (info.enabled && id != null && !id.equals("")) {
                Log.d(TAG, "startFacebookIntent 1 pageId " + id);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+id));
                startActivity(likeIng);
            } else if(info.enabled) {
                Log.d(TAG, "startFacebookIntent 2 url " + link);
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + link);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(likeIng);
            } else {
                Log.d(TAG, "startFacebookIntent 3");
                callback.openUrl(link);
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Log.d(TAG, "startFacebookIntent 4");
            callback.openUrl(link);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking RadioXdevelInterface throws at attach, so the listeners' callback is set
        // before any view exists.
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so this fragment stops referencing the departing host.
        callback = null;
    }
}
