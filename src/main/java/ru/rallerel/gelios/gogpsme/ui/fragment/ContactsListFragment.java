/*
 * Shows a phone-contact list built from fragment arguments and lets the user edit entries in a
 * dialog. onCreateView reads the contacts and two flags, then lays the list into fixed slots
 * indexed by position: 14 slots, 4 tracker slots, or only slot 0. findViews and init then set up
 * the RecyclerView, and fillList builds a sectioned adapter. Tapping a row comes back through
 * onClick to editContact, whose OK button replaces the list entry at the contact's position and
 * rebuilds the adapter. getContacts hands back that same edited slot list.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsContact;
import ru.rallerel.gelios.gogpsme.ui.adapter.ContactsListAdapter;

public class ContactsListFragment extends Fragment implements ContactsListAdapter.ContactRowClickListener
{
    private Logger logger = LoggerFactory.getLogger(ContactsListFragment.class);

    RecyclerView contactsView;
    /**
     * Slot list after onCreateView: index i holds the contact for position i, which editContact
     * relies on when it replaces by position.
     */
    ArrayList<GoGpsContact> contacts;
    /**
     * Fixed names for positions 0–3, loaded in init; getNameForPosition indexes it directly, so it
     * must have at least four entries.
     */
    String[] systemPhoneNamesArray;

    /**
     * Argument keys written by getNewInstance (along with the literal "IS_TRACKER" key) and read
     * back in onCreateView.
     */
    public static final String CONTACTS_KEY = "data";
    public static final String ONLY_CONTACT_KEY = "only";

    public static ContactsListFragment getNewInstance(boolean single, boolean isTracker, ArrayList<GoGpsContact> contacts) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(CONTACTS_KEY, contacts);
        bundle.putBoolean(ONLY_CONTACT_KEY, single);
        bundle.putBoolean("IS_TRACKER", isTracker);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        contacts = getArguments().getParcelableArrayList(CONTACTS_KEY);
        // Both flags default to false when absent, which selects the full 14-slot list.
        boolean single = getArguments().getBoolean(ONLY_CONTACT_KEY, false);
        boolean isTracker = getArguments().getBoolean("IS_TRACKER", false);

        // single=false gives 14 slots; single with isTracker gives 4 slots (positions 0–3); single
        // alone gives only position 0.
        if (!single) {
            contacts = sort(contacts);
        }
        else {
            if (isTracker) {
                contacts = getTrackerContact(contacts);
            }
            else {
                contacts = getSingleContact(contacts);
            }
        }
        findViews(view);
        init();
        return view;
    }

    /**
     * Builds four placeholders for positions 0–3 and overwrites each with the incoming contact of
     * that position; a later contact with the same position replaces an earlier one, and a
     * position outside 0–3 throws IndexOutOfBoundsException.
     */
    private ArrayList<GoGpsContact> getTrackerContact(ArrayList<GoGpsContact> contacts)
    {
        ArrayList<GoGpsContact> sorted = new ArrayList<>(3);
        for (int i = 0; i < 4; i++)
        {
            sorted.add(new GoGpsContact("", "", i));
        }
        for (GoGpsContact contact : contacts)
        {
            int position = contact.getPosition();
            sorted.remove(position);
            sorted.add(position, contact);
        }
        return sorted;
    }

    /**
     * Picks the contact at position 0, keeping the last one if several match, or a blank
     * placeholder for position 0 if none do, so the result always holds exactly one row.
     */
    ArrayList<GoGpsContact> getSingleContact(ArrayList<GoGpsContact> contacts)
    {
        ArrayList<GoGpsContact> single = new ArrayList<>(1);
        GoGpsContact found = null;
        for (int i = 0; i < contacts.size(); i++)
        {
            if (contacts.get(i).getPosition() == 0)
            {
                found = contacts.get(i);
            }
        }
        if (found != null)
        {
            single.add(0, found);
        }
        else
        {
            single.add(new GoGpsContact("", "", 0));
        }
        return single;
    }

    /**
     * Not a comparison sort: lays contacts into 14 slots by position, e.g. contacts at positions 5
     * and 2 land at indices 5 and 2 with blanks elsewhere; a position outside 0–13 throws
     * IndexOutOfBoundsException.
     */
    ArrayList<GoGpsContact> sort(ArrayList<GoGpsContact> contacts)
    {
        ArrayList<GoGpsContact> sorted = new ArrayList<>(14);
        for (int i = 0; i < 14; i++)
        {
            sorted.add(new GoGpsContact("", "", i));
        }
        for (GoGpsContact contact : contacts)
        {
            int position = contact.getPosition();
            // Removing then inserting at the same index keeps the size at 14 and every other
            // slot's index unchanged.
            sorted.remove(position);
            sorted.add(position, contact);
        }
        return sorted;
    }

    private void findViews(View view) {
        contactsView = view.findViewById(R.id.recycler_view);
    }

    private void init() {
        // The name array must be loaded before fillList, because the adapter receives it in its
        // constructor.
        systemPhoneNamesArray = getContext().getResources().getStringArray(R.array.system_phone_names);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        contactsView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        contactsView.addItemDecoration(dividerItemDecoration);
        fillList();
    }

    /**
     * Builds a fresh adapter on each call, so editContact can call it again to redisplay the whole
     * list. The system header always comes first; the common header goes in just before the row
     * for position 4, which only the 14-slot list has.
     */
    private void fillList() {
        ContactsListAdapter adapter = new ContactsListAdapter(getContext(), this, systemPhoneNamesArray);
        adapter.addSection(getString(R.string.settings_contacts_system));
        for(int i = 0; i < contacts.size(); ++i) {
            GoGpsContact contact = contacts.get(i);

                int position = contact.getPosition();
                int icon;
                // Position 0 gets the phone icon, positions 1–3 the SOS icon, and anything else
                // the plain contact icon.
                switch (position) {
                    case 0:
                        icon = R.drawable.contacts_phone_ic;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        icon = R.drawable.contacts_sos_ic;
                        break;
                    default:
                        icon = R.drawable.contacts_contact_ic;
                }

                if (contact.getPosition() == 4) {
                    adapter.addSection(getString(R.string.settings_contacts_common));
                }
                adapter.addRow(contact, icon);
        }
        contactsView.setAdapter(adapter);
    }

    @Override
    public void onClick(GoGpsContact contact) {
        editContact(contact);
    }

    /**
     * Positions 0–3 show a fixed name from the array with the name field disabled; other positions
     * show the contact's own name and let it be edited.
     */
    private void editContact(GoGpsContact contact) {
        final View dialogView =
                LayoutInflater.from(getActivity()).inflate(R.layout.content_dialog_edit_contact, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_contacts_title);
        builder.setView(dialogView);

        EditText nameEditText = dialogView.findViewById(R.id.name_edit_text);
        EditText phoneEditText = dialogView.findViewById(R.id.phone_edit_text);

        String name = getNameForPosition(contact.getPosition());

        if(name == null) {
            name = contact.getName();
        }
        else {
            nameEditText.setEnabled(false);
        }

        nameEditText.setText(name);
        phoneEditText.setText(contact.getNumber());

        // Set up the buttons
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText nameEditText = dialogView.findViewById(R.id.name_edit_text);
                EditText phoneEditText = dialogView.findViewById(R.id.phone_edit_text);

                // Replacing by an index equal to the position works because every list built in
                // onCreateView puts position i at index i; a new GoGpsContact takes the slot
                // instead of the tapped one being changed.
                int position = contact.getPosition();
                GoGpsContact newContact = new GoGpsContact(nameEditText.getText().toString(),
                        phoneEditText.getText().toString(), position);
                contacts.remove(position);
                contacts.add(position, newContact);

                fillList(); // Отобразить изменения
            }
        });
        builder.setNegativeButton(R.string.cancel_button, null);

        builder.create().show();
    }

    /**
     * Returns the live list, including edits made in dialogs, in the slot layout chosen by
     * onCreateView.
     */
    public ArrayList<GoGpsContact> getContacts()
    {
        return contacts;
    }

    //return null if name for this position can not be edited
    private String getNameForPosition(int position) {
        return position > 3 ? null : systemPhoneNamesArray[position];
    }
}
