/*
 * Keeps up to capacity in-app messages in a PersistentStore, serialized as a count followed by
 * each message into byte slot 1. load and save are synchronized and swallow every failure,
 * returning false instead. The list is sorted by descending message id after load and after each
 * add, and addMessage evicts the lowest-id entries and deletes their folders when full. getPending
 * and getActive split the list by the confirmed and synced flags.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.FileUtils;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class InappMessageStore extends PersistentStore {
	
	static final Comparator<InappMessage> PRIORITY_ORDER = new Comparator<InappMessage>( ) {
		@Override
		public int compare ( final InappMessage a, final InappMessage b ) {
			// Sorts by descending id: compare(5, 9) returns 9 - 5 = 4, so id 9 comes before id 5.
			return b.getMessageId().intValue() - a.getMessageId().intValue();
		};
	};
	
	private ArrayList<InappMessage> messages = new ArrayList<InappMessage>();
	private final int capacity;
	
	InappMessageStore ( final String path, final byte[] secret, final int capacity ) {
		super( path, secret );
		setCacheEnabled( true );
		this.capacity = capacity;
	}
	
	final boolean contains ( final InappMessage msg ) {
		return messages.contains( msg );
	}
	
	//----------------------------------------------------------------------------------------
	
	final ArrayList<InappMessage> getMessages ( ) {
		// Returns the live list, not a copy, so changes made by callers alter what save writes.
		return this.messages;
	}
	
	final ArrayList<InappMessage> getPending ( ) {
		final ArrayList<InappMessage> pending = new ArrayList<InappMessage>();
		for ( final InappMessage msg : messages ) {
			if ( !msg.isConfirmed() ) {
				pending.add( msg );
			}
		}
		return pending;
	}
	
	final ArrayList<InappMessage> getActive ( ) {
		final ArrayList<InappMessage> active = new ArrayList<InappMessage>();
		for ( final InappMessage msg : messages ) {
			// Selects messages confirmed locally but not yet marked synced.
			if ( msg.isConfirmed() && !msg.isSynced() ) {
				active.add( msg );
			}
		}
		return active;
	}
	
	//----------------------------------------------------------------------------------------
	
	final void addMessage ( final InappMessage msg ) {
		// evict the messages with the lowest id until there is room for the new one
		while ( messages.size() + 1 > capacity ) {
			// Example: with capacity 3 and ids 9, 7 and 4 stored, adding a fourth message removes
			// id 4 and deletes its directory before the add.
			InappMessage spare = null;
			for ( final InappMessage check : messages ) {
				if ( spare == null || spare.getMessageId().intValue() > check.getMessageId().intValue() ) {
					spare = check;
				}
			}
			if ( spare != null ) {
				messages.remove( spare );
				FileUtils.deleteTreeChecked( spare.getDirectory() );
			}
		}
		messages.add( msg );
		// Re-sorting after the add keeps descending id order wherever the new id falls.
		Collections.sort( messages, PRIORITY_ORDER );
	}
	
	final void refresh ( final InappMessage msg ) {
		// Lookup relies on InappMessage.equals, so msg may be a different object that matches a
		// stored one.
		final int index = this.messages.indexOf( msg );
		if ( index < 0 ) {
			return;
		}
		final InappMessage message = this.messages.get( index );
		// Only messages with a positive resend interval are replaced; the new object is appended
		// at the end and the list is not re-sorted here.
		if ( message.getResendAfterHours() > 0 ) {
			this.messages.remove( index );
			this.messages.add( msg );
		}
	}
	
	//----------------------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see com.obnomex.util.PersistentStore#load()
	 */
	@Override
	public synchronized boolean load ( ) {
		// Clearing first keeps old entries from mixing with loaded ones; a read that fails midway
		// leaves only the messages read before the failure.
		messages.clear();
		if ( super.load() ) {
			try {
				final byte[] data = getBytes( 1 );
				// A missing slot counts as a successful load of zero messages.
				if ( data != null ) {
					final DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
					final int size = in.readInt();
					InappMessage next;
					for ( int i = 0; i < size; i++ ) {
						next = new InappMessage( in );
						messages.add( next );
					}
				}
				Collections.sort( messages, PRIORITY_ORDER );
				return true;
			}
			catch ( final Throwable ioe ) {
			}
		}
		return false;
	}	
	
	/* (non-Javadoc)
	 * @see com.obnomex.util.PersistentStore#save()
	 */
	@Override
	public synchronized boolean save ( ) {
		try {
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream( bo );
			out.writeInt( messages.size() );
			for ( final InappMessage nxt : messages ) {
				nxt.write( out );
			}
			// The whole list is written to slot 1 before the base class persists the store.
			putBytes( 1, bo.toByteArray() );
			return super.save();
		}
		catch ( final Throwable ioe ) {
		}
		return false;
	}
	
}
