-- Backend stand-in: the data and the server-side rules that the app asks of its hosted backend.
-- Loaded into a fresh database by start.sh. The server in this folder runs every request in a
-- transaction with request.uid set to the caller's user id, which auth_uid() reads.

create extension if not exists pgcrypto;

create schema auth;

create table auth.users (
    id uuid primary key default gen_random_uuid(),
    email text not null unique,
    password text not null,
    user_metadata jsonb not null default '{}',
    email_confirmed_at timestamptz,
    created_at timestamptz not null default now()
);

-- Emailed one-time codes (type signup or recovery); the newest one per email and type counts.
create table auth.codes (
    email text not null,
    type text not null,
    code text not null,
    created_at timestamptz not null default now()
);

create table auth.refresh_tokens (
    token text primary key,
    user_id uuid not null references auth.users on delete cascade
);

create function auth_uid() returns uuid language sql stable as $$
    select nullif(current_setting('request.uid', true), '')::uuid
$$;

create table app_config (
    id int primary key default 1 check (id = 1),
    min_stake_coins bigint not null default 1000,
    fee_percent int not null default 10,
    international_signup_enabled boolean not null default false,
    international_payments_enabled boolean not null default false,
    auto_withdrawals_enabled boolean not null default false
);
insert into app_config default values;

create function min_stake() returns bigint language sql stable as $$
    select min_stake_coins from app_config
$$;

create table profiles (
    id uuid primary key references auth.users on delete cascade,
    username text not null unique,
    country text,
    last_seen timestamptz,
    created_at timestamptz not null default now()
);

create table wallets (
    user_id uuid primary key references profiles on delete cascade,
    balance_coins bigint not null default 0 check (balance_coins >= 0)
);

-- Every movement of coins: credits positive, debits negative.
create table ledger (
    id uuid primary key default gen_random_uuid(),
    user_id uuid not null references profiles on delete cascade,
    type text not null check (type in ('deposit', 'stake_lock', 'stake_release', 'payout', 'refund', 'withdraw')),
    amount_coins bigint not null,
    created_at timestamptz not null default clock_timestamp()
);

create table challenges (
    id uuid primary key default gen_random_uuid(),
    challenger_id uuid not null references profiles,
    opponent_id uuid not null references profiles,
    stake_coins bigint not null,
    status text not null default 'pending' check (status in ('pending', 'accepted', 'declined', 'match_realized')),
    format text not null default 'online',
    match_id uuid,
    created_at timestamptz not null default now(),
    constraint challenges_stake_check check (stake_coins >= min_stake())
);

create table matches (
    id uuid primary key default gen_random_uuid(),
    status text not null default 'in_progress' check (status in ('in_progress', 'completed', 'cancelled', 'disputed')),
    player_a uuid not null references profiles,
    player_b uuid not null references profiles,
    winner_id uuid references profiles,
    forfeited_by uuid references profiles,
    rounds int not null default 1,
    score_a int not null default 0,
    score_b int not null default 0,
    current_round int not null default 1,
    stake_coins bigint not null,
    challenge_id uuid references challenges,
    report_a uuid,
    report_b uuid,
    seen_a timestamptz,
    seen_b timestamptz,
    started_at timestamptz not null default clock_timestamp(),
    ended_at timestamptz
);

create table ratings (
    id uuid primary key default gen_random_uuid(),
    match_id uuid not null references matches,
    rater_id uuid not null references profiles,
    rated_player uuid not null references profiles,
    stars int not null check (stars between 1 and 5),
    comment text,
    created_at timestamptz not null default now(),
    unique (match_id, rater_id)
);

create table withdrawals (
    id uuid primary key default gen_random_uuid(),
    user_id uuid not null references profiles,
    coins bigint not null check (coins > 0),
    bank_code text not null,
    bank_name text not null,
    account_number text not null,
    account_name text not null,
    status text not null default 'pending' check (status in ('pending', 'sent')),
    created_at timestamptz not null default now()
);

-- The bank directory that resolve-bank-account reads; one number is held at two banks.
create table bank_accounts (
    account_number text not null,
    bank_code text not null,
    bank_name text not null,
    account_name text not null,
    primary key (account_number, bank_code)
);
insert into bank_accounts values
    ('0123456789', '058', 'GTBank', 'ADA OKAFOR'),
    ('2233445566', '044', 'Access Bank', 'TUNDE BELLO'),
    ('2233445566', '057', 'Zenith Bank', 'TUNDE BELLO');

create table push_tokens (
    token text primary key,
    user_id uuid not null references profiles on delete cascade,
    created_at timestamptz not null default now()
);

create view player_stats as
select p.id as player_id, p.username, p.country,
       (select avg(r.stars)::float8 from ratings r where r.rated_player = p.id) as avg_rating,
       (select count(*)::int from ratings r where r.rated_player = p.id) as rating_count,
       (select count(*)::int from matches m where m.status = 'completed' and m.winner_id = p.id) as wins,
       (select count(*)::int from matches m where m.status = 'completed' and m.winner_id is not null
            and m.winner_id <> p.id and p.id in (m.player_a, m.player_b)) as losses,
       coalesce(p.last_seen > now() - interval '75 seconds', false) as is_online,
       exists (select 1 from matches m where m.status = 'in_progress' and p.id in (m.player_a, m.player_b)) as in_active_match
from profiles p;

-- A new user gets a profile from the sign-up data and an empty wallet.
create function on_new_user() returns trigger language plpgsql as $$
begin
    insert into profiles (id, username, country)
    values (new.id, new.user_metadata ->> 'username', new.user_metadata ->> 'country');
    insert into wallets (user_id) values (new.id);
    return new;
end $$;
create trigger on_new_user after insert on auth.users for each row execute function on_new_user();

-- Moves coins in or out of a wallet and writes the ledger row; a debit past the balance fails.
create function move_coins(p_user uuid, p_amount bigint, p_type text) returns void language plpgsql as $$
declare
    balance bigint;
begin
    select balance_coins into balance from wallets where user_id = p_user for update;
    if balance is null then raise exception 'No wallet for this user.'; end if;
    if balance + p_amount < 0 then
        raise exception 'INSUFFICIENT_BALANCE: You need % more coins. Your balance is % coins.', -p_amount - balance, balance;
    end if;
    update wallets set balance_coins = balance_coins + p_amount where user_id = p_user;
    insert into ledger (user_id, type, amount_coins) values (p_user, p_type, p_amount);
end $$;

create function get_signup_mode() returns boolean language sql stable as $$
    select international_signup_enabled from app_config
$$;

create function heartbeat() returns void language sql as $$
    update profiles set last_seen = now() where id = auth_uid()
$$;

-- A new challenge is the caller's own, and locks the challenger's stake.
create function on_new_challenge() returns trigger language plpgsql as $$
begin
    if new.challenger_id is distinct from auth_uid() then raise exception 'You can only send your own challenges.'; end if;
    if new.opponent_id = new.challenger_id then raise exception 'You can''t challenge yourself.'; end if;
    perform move_coins(new.challenger_id, -new.stake_coins, 'stake_lock');
    return new;
end $$;
create trigger on_new_challenge before insert on challenges for each row execute function on_new_challenge();

create function accept_challenge(challenge_id uuid) returns uuid language plpgsql as $$
declare
    c challenges;
    new_match uuid;
begin
    select * into c from challenges where id = challenge_id for update;
    if c.id is null or c.opponent_id is distinct from auth_uid() then raise exception 'Challenge not found.'; end if;
    if c.status <> 'pending' then raise exception 'This challenge is no longer open.'; end if;
    perform move_coins(c.opponent_id, -c.stake_coins, 'stake_lock');
    insert into matches (player_a, player_b, stake_coins, challenge_id)
    values (c.challenger_id, c.opponent_id, c.stake_coins, c.id) returning id into new_match;
    update challenges set status = 'accepted', match_id = new_match where id = c.id;
    return new_match;
end $$;

create function decline_challenge(challenge_id uuid) returns void language plpgsql as $$
declare
    c challenges;
begin
    select * into c from challenges where id = challenge_id for update;
    if c.id is null or c.opponent_id is distinct from auth_uid() then raise exception 'Challenge not found.'; end if;
    if c.status <> 'pending' then raise exception 'This challenge is no longer open.'; end if;
    update challenges set status = 'declined' where id = c.id;
    perform move_coins(c.challenger_id, c.stake_coins, 'stake_release');
end $$;

-- The caller's match, which must be in progress.
create function my_live_match(p_match_id uuid) returns matches language plpgsql as $$
declare
    m matches;
begin
    select * into m from matches where id = p_match_id for update;
    if m.id is null or auth_uid() is null or auth_uid() not in (m.player_a, m.player_b) then
        raise exception 'Match not found.';
    end if;
    if m.status <> 'in_progress' then raise exception 'This match is over.'; end if;
    return m;
end $$;

-- Ends a match with a winner and pays out both stakes less the fee.
create function settle_match(p_match_id uuid, p_winner uuid, p_forfeited_by uuid) returns void language plpgsql as $$
declare
    m matches;
begin
    select * into m from matches where id = p_match_id;
    update matches set status = 'completed', winner_id = p_winner, forfeited_by = p_forfeited_by, ended_at = now()
    where id = p_match_id;
    update challenges set status = 'match_realized' where id = m.challenge_id;
    perform move_coins(p_winner, m.stake_coins * 2 * (100 - (select fee_percent from app_config)) / 100, 'payout');
end $$;

create function announce_match_presence(p_match_id uuid, p_notify boolean) returns void language plpgsql as $$
declare
    m matches := my_live_match(p_match_id);
begin
    if auth_uid() = m.player_a then update matches set seen_a = now() where id = m.id;
    else update matches set seen_b = now() where id = m.id; end if;
end $$;

create function update_match_score(p_match_id uuid, p_score_a int, p_score_b int) returns void language plpgsql as $$
declare
    m matches := my_live_match(p_match_id);
begin
    update matches set score_a = p_score_a, score_b = p_score_b where id = m.id;
end $$;

-- Each player reports the winner; equal reports settle the match, different ones dispute it.
create function report_match_result(p_match_id uuid, p_winner uuid) returns text language plpgsql as $$
declare
    m matches := my_live_match(p_match_id);
begin
    if p_winner not in (m.player_a, m.player_b) then raise exception 'The winner must be a player of this match.'; end if;
    if auth_uid() = m.player_a then m.report_a := p_winner; else m.report_b := p_winner; end if;
    update matches set report_a = m.report_a, report_b = m.report_b where id = m.id;
    if m.report_a is null or m.report_b is null then return 'waiting'; end if;
    if m.report_a <> m.report_b then
        update matches set status = 'disputed' where id = m.id;
        return 'disputed';
    end if;
    perform settle_match(m.id, m.report_a, null);
    return 'settled';
end $$;

create function forfeit_match(p_match_id uuid) returns void language plpgsql as $$
declare
    m matches := my_live_match(p_match_id);
begin
    perform settle_match(m.id, case when auth_uid() = m.player_a then m.player_b else m.player_a end, auth_uid());
end $$;

-- Player A of a finished match challenges the same opponent again for the same stake.
create function request_rematch(p_match_id uuid) returns uuid language plpgsql as $$
declare
    m matches;
    new_id uuid;
begin
    select * into m from matches where id = p_match_id;
    if m.id is null or m.player_a is distinct from auth_uid() then raise exception 'Only the challenger can ask for a rematch.'; end if;
    if m.status <> 'completed' then raise exception 'This match isn''t finished.'; end if;
    insert into challenges (challenger_id, opponent_id, stake_coins)
    values (m.player_a, m.player_b, m.stake_coins) returning id into new_id;
    return new_id;
end $$;

create function submit_rating(p_match_id uuid, p_stars int, p_comment text) returns void language plpgsql as $$
declare
    m matches;
begin
    select * into m from matches where id = p_match_id;
    if m.id is null or auth_uid() is null or auth_uid() not in (m.player_a, m.player_b) then raise exception 'Match not found.'; end if;
    if m.status <> 'completed' then raise exception 'You can rate once the match is complete.'; end if;
    insert into ratings (match_id, rater_id, rated_player, stars, comment)
    values (m.id, auth_uid(), case when auth_uid() = m.player_a then m.player_b else m.player_a end, p_stars, p_comment);
end $$;

create function request_withdrawal(p_coins bigint, p_bank_code text, p_bank_name text, p_account_number text,
                                   p_account_name text) returns uuid language plpgsql as $$
declare
    new_id uuid;
begin
    if auth_uid() is null then raise exception 'Sign in first.'; end if;
    if p_coins <= 0 then raise exception 'Enter a valid coin amount.'; end if;
    perform move_coins(auth_uid(), -p_coins, 'withdraw');
    insert into withdrawals (user_id, coins, bank_code, bank_name, account_number, account_name)
    values (auth_uid(), p_coins, p_bank_code, p_bank_name, p_account_number, p_account_name) returning id into new_id;
    return new_id;
end $$;

-- Sends a pending withdrawal of the caller's, when automatic withdrawals are on.
create function process_withdrawal(p_withdrawal_id uuid) returns void language plpgsql as $$
begin
    if not (select auto_withdrawals_enabled from app_config) then raise exception 'Withdrawals are approved by an admin.'; end if;
    update withdrawals set status = 'sent' where id = p_withdrawal_id and user_id = auth_uid() and status = 'pending';
    if not found then raise exception 'Withdrawal not found.'; end if;
end $$;

-- Row changes for realtime subscribers, sent to the server on the channel "changes".
create function notify_change() returns trigger language plpgsql as $$
begin
    perform pg_notify('changes', json_build_object(
        'table', tg_table_name, 'type', tg_op,
        'record', case when tg_op = 'DELETE' then null else row_to_json(new) end,
        'old_record', case when tg_op = 'INSERT' then null else row_to_json(old) end)::text);
    return null;
end $$;
create trigger notify_change after insert or update or delete on matches for each row execute function notify_change();
create trigger notify_change after insert or update or delete on challenges for each row execute function notify_change();
create trigger notify_change after insert or update or delete on wallets for each row execute function notify_change();
