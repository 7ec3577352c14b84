package com.service.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The host of FileListFragment. So far it holds the sort orders the fragment offers: by name, by
 * size and by date.
 */
public class FileListActivity extends AppCompatActivity {
    public enum SortMode { NOME, TAMANHO, DATA }
}
