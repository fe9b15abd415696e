/*
 * Lets the user take or pick a photo, stamps it with a logo, and then saves it to the gallery or
 * shares it. onCreate makes the PhotoPicker, and onCreateView wires the buttons and opens the
 * picker at once when the host reports the media tab as current. The picker's result arrives in
 * onActivityResult, which scales the stamp to the photo, merges the two into photo, and enables
 * saving and sharing. The fields photo, savedPhotoId, alreadySaved and photoFile are shared by the
 * save button, both dialogs and the snackbar action, and setSaveEnabled keeps alreadySaved the
 * inverse of the save button's state.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import sharemodel.ShareHashtag;
import sharemodel.ShareLinkContent;
import sharemodel.SharePhoto;
import sharewidget.ShareDialog;
import utils.PackageUtils;
import utils.PhotoPicker;

import java.io.File;
import java.util.Objects;

public class SelfieFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = SelfieFragment.class.getSimpleName();
    View rootView;
    AppCompatImageView photoImageView;
    AppCompatImageView photoIconImageView;
    AppCompatImageButton takeButton;
    AppCompatImageButton saveButton;
    AppCompatImageButton shareButton;
    /**
     * The stamped bitmap on screen, null until a pick succeeds. It is held by the fragment
     * instance, so it outlives a rebuilt view.
     */
    Bitmap photo;
    /**
     * Generation id of photo at its last save; null means it was never saved. savePhoto and
     * onResume compare it with the current bitmap to decide whether saving is still offered.
     */
    Integer savedPhotoId;
    /**
     * Set only by setSaveEnabled, as the inverse of its argument, and null until that first call.
     * isAlreadySaved unboxes it, so onResume or onActivityResult must have set it before any
     * dialog or snackbar reads it.
     */
    Boolean alreadySaved;
    /**
     * Text and hashtag for shares, reloaded from the application each time the view is created.
     */
    String shareText;
    /**
     * File returned by the last gallery save, opened by the display-in-gallery actions.
     */
    File photoFile;

    PhotoPicker photoPicker;

    /**
     * Read from the arguments, but newInstance sets none, so both stay null for fragments built
     * that way.
     */
    private String argOne;
    private String argTwo;

    private RadioXdevelInterface mainInterface;

    public SelfieFragment() {
    }

    /**
     * Greys out and disables the save button, or restores it with the tab icon color, and records
     * the matching saved flag. With no photo, onResume disables saving and so sets alreadySaved to
     * true; both dialogs return before reading the flag while photo is null.
     */
    private void setSaveEnabled(Boolean enabled) {
        saveButton.setClickable(enabled);
        saveButton.setColorFilter(enabled ? MainActivity.tabIconColor :
                ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        alreadySaved = !enabled;
    }

    /**
     * Tints the share button the same way, and hides the placeholder icon while a photo exists and
     * shows it otherwise.
     */
    private void setShareEnabled(Boolean enabled) {
        shareButton.setClickable(enabled);
        shareButton.setColorFilter(enabled ? MainActivity.tabIconColor :
                ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        photoIconImageView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private Boolean isAlreadySaved() {
        return alreadySaved;
    }

    /**
     * Saves only when there is a photo whose generation id differs from the one recorded at the
     * last save, so repeating the call on an unchanged photo does nothing. After saving it records
     * the id, disables the save button and offers a snackbar action that opens the saved file.
     */
    private void savePhoto() {
        if (photo != null) {
            // savedPhotoId is unboxed against the int generation id, so the comparison is numeric.
            if (savedPhotoId == null || photo.getGenerationId() != savedPhotoId) {
                RadioTelveniaApplication.logEvent("MEDIA_selfie_save");
                photoFile = PhotoPicker.saveToGallery(photo, getContext());
                savedPhotoId = photo.getGenerationId();
                setSaveEnabled(false);
                Snackbar snackbar = Snackbar.make(rootView,
                        R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                        .setAction(R.string.photo_saved_snack_action_msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the file only while the current photo is still marked
                                // saved. A new photo picked after the snackbar appeared clears
                                // that flag through setSaveEnabled(true).
                                if (isAlreadySaved()) {
                                    PhotoPicker.showInGallery(getContext(), photoFile);
                                }
                            }
                        });
                snackbar.show();
            }
        }
    }

    /**
     * Shares through the Facebook app when its package is installed and a photo exists. If the app
     * is missing, it shows a toast and opens the store page for that package instead.
     */
    private void shareToFacebook() {
        boolean appInstalled = PackageUtils.isPackageInstalled(getContext(),
                "com.facebook.katana");
        if (appInstalled) {
            if (photo != null) {
                RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                SharePhoto photo_share = new SharePhoto.Builder().setBitmap(photo).build();
                ShareLinkContent sharedContent = new ShareLinkContent.Builder().addPhoto(photo_share)
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(shareText).build())
                        .build();
                // The cast needs the host to be MainActivity and still attached, since onDetach
                // sets mainInterface to null.
                ShareDialog.show((MainActivity) mainInterface, sharedContent);
            }
        } else {
            Toast.makeText(getContext(), R.string.contact_facebook_not_installed_msg,
                    Toast.LENGTH_SHORT).show();
            final Uri uri = Uri.parse("market://details?id=com.facebook.katana");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no installed app handles the market: scheme, the failure is only logged.
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Show camera gallery image alert dialog
     */
    private void showImageOptionsDialog() {

        // Without a photo there is nothing to act on, so no dialog opens.
        if (photo == null) {
            return;
        }

        // For a saved photo the first entry changes from saving to displaying in the gallery. Case
        // 0 of the click handler checks the same flag, so the label and the action always agree.
        Integer firstOption = R.string.photo_dialog_save_into_gallery;
        if (isAlreadySaved()) {
            firstOption = R.string.photo_dialog_diplay_in_galley;
        }

        String[] options = {
                getString(firstOption),
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };

        // requireNonNull throws if the fragment has no context, that is, when it is detached.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        dialogBuilder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setItems(
                options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the options array: 0 saves or shows, 1 shares to
                        // Facebook, 2 uses the system share with shareText.
                        switch (which) {
                            case 0:
                                if (isAlreadySaved()) {
                                    PhotoPicker.showInGallery(getContext(), photoFile);
                                } else {
                                    savePhoto();
                                }

                                break;
                            case 1:
                                shareToFacebook();
                                break;
                            case 2:
                                RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                                PackageUtils.shareImage(getContext(), photo, shareText);
                                break;
                            default:
                                dialog.cancel();
                                break;
                        }
                    }
                }
        );
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Offers the same choices as the options dialog minus the save entry, so the indexes shift
     * down: 0 is Facebook and 1 the system share.
     */
    private void showShareDialog() {

        if (photo == null) {
            return;
        }

        String[] options = {
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        dialogBuilder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setItems(
                options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareToFacebook();
                                break;
                            case 1:
                                RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                                PackageUtils.shareImage(getContext(), photo, shareText);
                                break;
                            default:
                                dialog.cancel();
                                break;
                        }
                    }
                }
        );
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Returns a fragment with no arguments.
     */
    public static SelfieFragment newInstance() {
        return new SelfieFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);

        shareText = RadioTelveniaApplication.getInstance().getShareText();

        photoImageView = rootView.findViewById(R.id.photo_image_view);
        photoIconImageView = rootView.findViewById(R.id.photo_icon_image_view);
        takeButton = rootView.findViewById(R.id.photo_take_imagebutton);
        saveButton = rootView.findViewById(R.id.photo_save_imagebutton);
        shareButton = rootView.findViewById(R.id.photo_share_imagebutton);
        // A photo already held (the view rebuilt on return) is shown again.
        if (photo != null) {
            photoImageView.setImageBitmap(photo);
        }

        takeButton.setColorFilter(MainActivity.tabIconColor, PorterDuff.Mode.SRC_IN);
        saveButton.setColorFilter(MainActivity.tabIconColor, PorterDuff.Mode.SRC_IN);
        shareButton.setColorFilter(MainActivity.tabIconColor, PorterDuff.Mode.SRC_IN);

        // Tapping the image picks a photo when there is none and otherwise opens the options
        // dialog.
        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photo == null) {
                    photoPicker.pickPhoto();
                } else {
                    showImageOptionsDialog();
                }
            }
        });

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoPicker.pickPhoto();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePhoto();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        // open photo picker if the media tab is selected
        if (mainInterface.getCurrentTab() == MainActivity.mediaTab) {
            // Runs every time the view is created while the media tab is current, so returning to
            // this screen reopens the picker. mainInterface (set in onAttach) and photoPicker (set
            // in onCreate) are both ready by this point in the lifecycle.
            photoPicker.pickPhoto();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the host's back button while paused; onResume shows it again.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a freshly stamped photo has a generation id that differs from savedPhotoId, or
        // savedPhotoId is null, so saving is enabled. Once savePhoto has recorded the id, a later
        // resume keeps saving disabled.
        Boolean enableState = photo != null &&
                (savedPhotoId == null || photo.getGenerationId() != savedPhotoId);
        setSaveEnabled(enableState);
        setShareEnabled(photo != null);
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.tab_media_name);
    }

    /**
     * Handles activities result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's two request codes with RESULT_OK are handled. A cancelled pick leaves
        // the previous photo and button states unchanged.
        if (requestCode == PhotoPicker.REQUEST_TAKE_PHOTO || requestCode == PhotoPicker.REQUEST_PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                PhotoPicker.PhotoResult photoResult = photoPicker.getPhotoResult(requestCode, Activity.RESULT_OK, data);

                // get the stamp
                Bitmap stamp = RadioTelveniaApplication.getInstance().getPhotoStamp();
                // Falls back to the bundled logo when the application supplies no stamp.
                if (stamp == null) {
                    stamp = BitmapFactory.decodeResource(getResources(), R.drawable.media_photo_logo);
                }

                // The stamp spans the full photo width for portrait or square photos and 70% of it
                // for landscape ones, meaning wider than tall.
                double coeff = 1;
                if (photoResult.getBitmap().getWidth() > photoResult.getBitmap().getHeight()) {
                    coeff = 0.7;
                }

                // compute bitmap stamp width to image size ratio
                double bitmapWidthRatio = stamp.getWidth() /
                        (photoResult.getBitmap().getWidth() * coeff);
                // Dividing both sides by the same ratio keeps the stamp's aspect. Example: a
                // 400x100 stamp on a 2000x1500 photo gives ratio 400/1400 ≈ 0.286 and a 1400x350
                // stamp; on a 1080x1920 photo the ratio is 400/1080 and the stamp becomes
                // 1080x270.
                Bitmap previousPercentageSizedStamp = Bitmap.createScaledBitmap(stamp,
                        (int) (stamp.getWidth() / bitmapWidthRatio),
                        (int) (stamp.getHeight() / bitmapWidthRatio),
                        false);

                // merges photo with stamp
                photo = PhotoPicker.mergeBitmaps(photoResult.getBitmap(),
                        previousPercentageSizedStamp);

                photoImageView.setImageBitmap(photo);

                // A new photo is unsaved, so saving is re-enabled and alreadySaved cleared;
                // sharing is enabled and the placeholder icon hidden.
                setSaveEnabled(true);
                setShareEnabled(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioXdevelInterface; any other context throws, and
        // getCurrentTab and the Facebook share both rely on this reference.
        if (context instanceof RadioXdevelInterface) {
            mainInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance sets no arguments, so this branch is skipped for fragments it builds.
        if (getArguments() != null) {
            argOne = getArguments().getString(ARG_PARAM1);
            argTwo = getArguments().getString(ARG_PARAM2);
        }

        // Created here, before onCreateView, whose listeners and tab check call it; it is built
        // with this fragment as its owner.
        photoPicker = new PhotoPicker(this);
    }
}
