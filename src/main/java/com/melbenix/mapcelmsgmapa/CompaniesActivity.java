/*
 * Shows the companies from DS_Contact as a selectable list and returns the picked company's id to
 * the calling activity. onResume rebuilds the adapter each time the screen becomes visible, and
 * Init then shows either the list or the empty-state text. A tap puts the id under the BY_COMPANY
 * extra, sets RESULT_OK and finishes.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Company;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import db_utils.DS_Contact;

import utils.Ex;
import utils.MsgBox;

public class CompaniesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView lv_companies_all;
    private TextView tv_companies_null;
    private ArrayAdapter<Company> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companies);

        lv_companies_all = (ListView) findViewById(R.id.lv_companies_all);
        tv_companies_null = (TextView) findViewById(R.id.tv_companies_null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Rebuilt on every resume, not once in onCreate, so companies changed while this screen
        // was hidden appear when it returns.
        listAdapter = new ArrayAdapter<Company>(this, android.R.layout.simple_list_item_1, DS_Contact.getCompanies());

        this.Init();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        try {

            Company cmp = (Company)adapterView.getItemAtPosition(position);

            Intent mIntent = new Intent();

            // The caller reads the selection from the BY_COMPANY extra; pressing back instead
            // leaves no RESULT_OK result.
            mIntent.putExtra("BY_COMPANY", cmp.getId());
            setResult(RESULT_OK, mIntent);
            finish();
        }
        catch (Exception ex){

            Ex.onError(ex);
        }
    }

    protected void Init()
    {
        try {

            // A null adapter or zero companies shows the empty text and a toast and hides the
            // list. The click listener is attached only in the non-empty branch, so an empty
            // screen has nothing to tap.
            if (listAdapter == null || listAdapter.getCount() < 1) {

                tv_companies_null.setVisibility(View.VISIBLE);
                lv_companies_all.setVisibility(View.GONE);

                MsgBox.showToast(this, "Sin empresas");

            } else {

                tv_companies_null.setVisibility(View.GONE);
                lv_companies_all.setVisibility(View.VISIBLE);

                lv_companies_all.setAdapter(listAdapter);
                lv_companies_all.setOnItemClickListener(this);
            }
        }
        catch (Exception ex){

            Ex.onError(ex);
        }
    }
}
