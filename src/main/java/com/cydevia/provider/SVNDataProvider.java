package com.cydevia.provider;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Reads SVN repositories (file:, svn: and http: URLs) through SVNKit.
 */
public class SVNDataProvider
{
	static
	{
		FSRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		DAVRepositoryFactory.setup();
	}

	/**
	 * Return whether anything exists at the URL in the repository's latest revision.
	 * 
	 * @throws SVNException
	 *           when the repository cannot be reached
	 */
	public boolean checkResourceExistence(String aUrl) throws SVNException
	{
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(aUrl));
		try
		{
			return repository.checkPath("", -1) != SVNNodeKind.NONE;
		}
		finally
		{
			repository.closeSession();
		}
	}
}
