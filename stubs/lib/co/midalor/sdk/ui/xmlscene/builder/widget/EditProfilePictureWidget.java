// Stand-in for the sign-in service SDK's profile picture widget: picks a picture from the device and sets it as the user's.
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.xmlscene.XMLScene;
import co.midalor.xmlscene.util.XMLSceneUtils;

public class EditProfilePictureWidget extends XMLWidget {
    public static final int PICK_PICTURE_REQUEST = 0x5a1;
    private XMLScene mScene;
    private ProfilePictureListener mListener;

    public interface ProfilePictureListener {
        void profilePictureSelected(String filePath);

        void onError(RaveException error);
    }

    public void setSceneContext(XMLScene scene) {
        mScene = scene;
    }

    public void setListener(ProfilePictureListener listener) {
        mListener = listener;
    }

    @Override
    public void onBuilt(XMLScene scene, View view) {
        super.onBuilt(scene, view);
        View button = XMLSceneUtils.findXMLViewById(view, "add-picture-button");
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    mScene.getActivity().startActivityForResult(pick, PICK_PICTURE_REQUEST);
                }
            });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && mListener != null) {
            mListener.profilePictureSelected(data.getData().getPath());
        }
    }

    /** The session is local, so the picture's file becomes the user's picture URL. */
    public void uploadPhoto(String filePath, RaveCompletionListener listener) {
        MidaLor.usersManager.updatePictureURL("file://" + filePath, listener);
    }
}
