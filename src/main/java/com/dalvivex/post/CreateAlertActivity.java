/*
 * Lets the user build a list of items and save it as an Alert. Typing three or more characters
 * runs a case-insensitive name search on active items, and the results become SuggestionItem
 * entries in an AutoCompleteAdapter whose dropdown opens at once. Picking an entry appends it to
 * selectedTags and adds a chip carrying the same object; clicking the chip removes both. Saving
 * turns selectedTags into Item pointers on a new Alert row and closes the screen only when the
 * save succeeds.
 */
package com.dalvivex.post;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.AccountFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creates an alert on items: posts relating to them show up in the alerts news and in
 * ListUserAlertsActivity. Items are picked with the same suggestion field as PostOfferActivity.
 */
public class CreateAlertActivity extends AppCompatActivity {

    private AutoCompleteTextView tagsInput;
    private ChipView tagsChipView;
    private ProgressBar tagsLoading;
    /**
     * Shared by the dropdown pick, the chip click and saveAlert. It holds the same SuggestionItem
     * objects that the chips carry.
     */
    private List<SuggestionItem> selectedTags;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_alert);
        setTitle(getString(R.string.alert));

        selectedTags = new ArrayList<>();
        tagsInput = (AutoCompleteTextView) findViewById(R.id.atvTagsAlert);
        tagsChipView = (ChipView) findViewById(R.id.chipTagsAlert);
        tagsLoading = (ProgressBar) findViewById(R.id.pbLoadingOptionsAlertTags);

        tagsChipView.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        tagsChipView.setChipPadding((int) getResources().getDimension(R.dimen.chip_padding));
        tagsChipView.setChipLayoutRes(R.layout.chip_close);
        tagsChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // The chip carries its SuggestionItem, the same object held in selectedTags.
                SuggestionItem selectedItem = (SuggestionItem) ((ChipData) chip).getData();
                // SuggestionItem keeps Object's equals, so this removes the entry that is this
                // very object, the one added when the chip was made.
                selectedTags.remove(selectedItem);
                tagsChipView.remove(chip);
            }
        });

        tagsInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picking a suggestion does not search again; searching starts at three characters.
                if (!tagsInput.isPerformingCompletion()
                        && tagsInput.getText().toString().length() >= 3) {
                    tagsLoading.setVisibility(View.VISIBLE);

                    // Each qualifying keystroke starts a new query, and each answer builds a fresh
                    // adapter that replaces the previous one.
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseClassNames.Item.getJsonName());
                    // Only the console name is read, for the suggestion text.
                    query.include("console");
                    // Pattern.quote makes characters such as '+' or '.' in the typed text match
                    // literally. With the "i" flag the lower-casing does not change the match:
                    // "Zel" and "zel" find the same names.
                    String userInput = tagsInput.getText().toString().trim().toLowerCase();
                    // The quoted text is not wrapped in "(...)" as in PostOfferActivity: the
                    // Postgres adapter of Parse Server rejects "(\Q...\E)" as unbalanced.
                    query.whereMatches("name", Pattern.quote(userInput), "i");
                    query.whereEqualTo("active", true);
                    query.orderByDescending("releaseDate");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> resultItems, ParseException e) {
                            // The spinner is hidden before the error check, so a failed search
                            // also stops it. On error, the previous adapter and dropdown stay as
                            // they were.
                            tagsLoading.setVisibility(View.INVISIBLE);
                            if (e == null) {
                                List<SuggestionItem> items = new ArrayList<SuggestionItem>();
                                for (ParseObject item : resultItems) {
                                    SuggestionItem suggestionItem = new SuggestionItem();
                                    // The shown text is the item name followed by its console name
                                    // in parentheses, which is why the console is included in the
                                    // query. Each result is expected to have a console.
                                    suggestionItem.setText(item.getString("name") + " ("
                                            + item.getParseObject("console").getString("name") + ")");
                                    // The Item object is kept so that saveAlert can store it as a
                                    // pointer.
                                    suggestionItem.setParseObject(item);
                                    items.add(suggestionItem);
                                }
                                // AutoCompleteAdapter does not use the layout argument: rows use
                                // its own option layout, with tvOptionAutoComplete as the text
                                // view.
                                AutoCompleteAdapter adapter = new AutoCompleteAdapter(CreateAlertActivity.this,
                                        R.layout.activity_create_alert, R.id.tvOptionAutoComplete, items);
                                tagsInput.setAdapter(adapter);
                                // Opens the list right away with the new results.
                                tagsInput.showDropDown();
                            }
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tagsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The emptied text is under three characters, so clearing it starts no search.
                tagsInput.setText("");
                // The item is read through parent, the dropdown's own adapter, before
                // setAdapter(null) drops that adapter below.
                SuggestionItem selectedItem = (SuggestionItem) parent.getItemAtPosition(position);
                selectedTags.add(selectedItem);
                // Without an adapter, no old suggestions reappear; the next search sets a new one.
                tagsInput.setAdapter(null);
                // Nothing prevents picking the same item twice: each pick adds another entry and
                // another chip. The chip keeps selectedItem so that a chip click removes exactly
                // this entry.
                tagsChipView.add(new ChipData(selectedItem.getText(), position, selectedItem));
            }
        });

        Button saveButton = (Button) findViewById(R.id.btnSaveAlert);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlert();
            }
        });
    }

    /**
     * Saves an active Alert of the current user on the picked items, then closes the screen.
     */
    private void saveAlert() {
        // With no items, nothing is saved and the screen stays open.
        if (selectedTags.isEmpty()) {
            Utils.createDialog(this, getString(R.string.msg_alert_no_items), getString(R.string.alert),
                    getString(R.string.ok), Utils.dismissListener(), true).show();
            return;
        }
        showProgressDialog();
        // Only the Item ParseObjects are stored; the suggestion texts are dropped.
        List<ParseObject> items = new ArrayList<ParseObject>();
        for (SuggestionItem selectedTag : selectedTags) {
            items.add(selectedTag.getParseObject());
        }
        // The new Alert row holds the current user, the list of items, and active set to true.
        ParseObject alert = new ParseObject(ParseClassNames.Alert.getJsonName());
        alert.put(AccountFields.user.getJsonName(), ParseUser.getCurrentUser());
        alert.put(AccountFields.items.getJsonName(), items);
        alert.put(AccountFields.active.getJsonName(), true);
        alert.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The dialog is dismissed first on both paths, so it never outlives the save.
                progressDialog.dismiss();
                if (e != null) {
                    Utils.createDialog(CreateAlertActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true)
                            .show();
                } else {
                    Toast.makeText(CreateAlertActivity.this, getString(R.string.msg_alert_created),
                            Toast.LENGTH_LONG).show();
                    // Finishing only on success keeps the picked items on screen after an error,
                    // so saving can be tried again.
                    finish();
                }
            }
        });
    }

    /**
     * The dialog is created on first use and reused by later saves, always with the same message.
     * It cannot be cancelled, so the user waits for the callback.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
