/*
 * Holds one lazily created AccountRepository and one PhotosRepository for the process; the
 * PhotosRepository is built on that same AccountRepository, so both use one account.
 */
package com.talrivel.video.photos;

import com.talrivel.video.photos.data.AccountRepository;
import com.talrivel.video.photos.data.PhotosRepository;

/**
 * The Google Photos repositories of the app, made on first use.
 */
public class RepositoryProviders {

    private static AccountRepository accountRepository;
    private static PhotosRepository photosRepository;

    /**
     * Both getters lock on the class, so two threads cannot each create an instance.
     */
    public static synchronized AccountRepository getAccountRepository() {
        if (accountRepository == null) {
            accountRepository = new AccountRepository();
        }
        return accountRepository;
    }

    public static synchronized PhotosRepository getPhotosRepository() {
        if (photosRepository == null) {
            // Calling the other synchronized getter here is allowed because the lock is reentrant.
            photosRepository = new PhotosRepository(getAccountRepository());
        }
        return photosRepository;
    }
}
