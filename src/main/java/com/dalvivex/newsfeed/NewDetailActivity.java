/*
 * Shows one news item read from the Firebase Realtime Database under the "newsfeed" node, keyed by
 * the "new_id" extra of the launching intent. onCreate inflates the layout, finds the views and
 * opens a loading dialog before calling loadNew, which attaches a one-shot listener. On success
 * showNew fills the title, HTML body and header image and sets up the share and image-tap
 * handlers. On cancellation or a missing node, showLoadError replaces the loading dialog with an
 * error dialog that ends the activity. The dialog and view fields are shared by these callbacks,
 * so they must be set before loadNew runs.
 */
package com.dalvivex.newsfeed;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.ImageLoadTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class NewDetailActivity extends AppCompatActivity {

    private TextView resumeText;
    private TextView titleText;
    private ProgressDialog progressDialog;
    private CollapsingToolbarLayout toolbarLayout;
    private FloatingActionButton shareButton;

    /**
     * Reference to the item's node; it is kept as a field but used only inside loadNew.
     */
    private DatabaseReference newRef;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        shareButton = findViewById(R.id.fabShareNew);

        //Obtenemos los valores para cargar la noticia
        Bundle bundle = getIntent().getExtras();

        // Shown before the query starts, so the user sees it until showNew or showLoadError
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.cargando));
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        resumeText = findViewById(R.id.tvNewResumeDetail);
        titleText = findViewById(R.id.tvNewDetailTitle);
        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        // Called last because the database callbacks use progressDialog, resumeText, titleText and
        // toolbarLayout, which are all assigned above.
        loadNew(bundle);
    }

    private void loadNew(Bundle bundle) {
        // For example, a "new_id" extra of "abc" resolves to the path newsfeed/abc.
        newRef = FirebaseDatabase.getInstance().getReference("newsfeed").child(bundle.getString("new_id"));

        // A single-value listener fires once and then detaches, so later changes to the item do
        // not refresh the screen.
        newRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                showNew(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showLoadError();
            }
        });
    }

    private void showNew(DataSnapshot snapshot){
        final New newItem = snapshot.getValue(New.class);
        // A missing node maps to null: there is nothing to show.
        if (newItem == null) {
            showLoadError();
            return;
        }

        // The header image view sits inside the collapsing toolbar, so it is looked up there.
        final ImageView imageNew = toolbarLayout.findViewById(R.id.ivNewDetail);
        new ImageLoadTask(imageNew, false).execute(newItem.getImage());

        // API 24 added the flags overload, where 0 selects legacy HTML parsing; older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resumeText.setText(Html.fromHtml(newItem.getContent(), 0));
        } else {
            resumeText.setText(Html.fromHtml(newItem.getContent()));
        }
        titleText.setText(newItem.getTitle());

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is this fixed string, and none of the item's fields are
                // included.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://google.com.co");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        // The dialog is dismissed only here, after the item has been rendered.
        progressDialog.dismiss();

        //Si la imagen se pulsa muestr por completo
        imageNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewDetailActivity.this, GalleryImagesActivity.class);
                // The gallery screen receives a one-element array holding the item's image URL.
                intent.putExtra("arr_imgs", new String[]{newItem.getImage()});
                startActivity(intent);
            }
        });
    }

    /** The news item could not be read: OK closes the screen. */
    private void showLoadError() {
        // Dismissing first keeps the loading dialog from staying open behind the error dialog.
        progressDialog.dismiss();
        Utils.createDialog(this, getString(R.string.msg_gen_error_option_finish), getString(R.string.app_name),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish ends this activity, so no empty detail screen is left open.
                        finish();
                    }
                }, false).show();
    }
}
