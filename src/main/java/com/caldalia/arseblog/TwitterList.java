package com.caldalia.arseblog;

/**
 * The feed list for feed 2. BlogList shows any feed id, so this is BlogList under its own name.
 */
public class TwitterList extends BlogList {
}
