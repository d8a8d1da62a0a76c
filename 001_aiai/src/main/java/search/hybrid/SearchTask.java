/*
 * Runs one search on one sub-domain as a Callable. call names the current thread after the search,
 * then returns the search's chosen action description. Any throwable is printed and turned into a
 * null result instead of being thrown. The shared latch is counted down in every case, so a
 * coordinator waiting on it still proceeds when a search fails.
 */
package search.hybrid;

import aiai.core.domain.Domain;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import search.Search;
import search.WorkerListener;
import search.book.Book;

/**
 * A callable that runs a specific search on a specific sub-domain
 */
public class SearchTask implements Callable<String>
{
	public final Search	        s;
	public final WorkerListener	toNotify;
	public final CountDownLatch	countdown;
	public final Domain	   domain;
	public final Book	     endings;

	public SearchTask(final Search search, final WorkerListener toNotify, final CountDownLatch countdown, final Domain domain, final Book endings)
	{
		this.s = search;
		this.countdown = countdown;
		this.toNotify = toNotify;
		this.domain = domain;
		this.endings = endings;
	}

	@Override
	public String call()
	{
		try
		{
			Thread.currentThread().setName("Hybrid/"+ s.toString());
			return s.search(toNotify,domain,endings); // kicks off a search by a delegated worker
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			countdown.countDown();
		}
	}
}
